/*
 * Builds a vCard from a form, filled by hand or from a contact picked with the system contacts
 * picker, and passes it to CreateCodeActivity with create type 4. Four text watchers keep
 * emptiness flags for first name, last name, phone and recipient email, the same four fields
 * validateInputs requires, and switch the save icon once onPrepareOptionsMenu has stored the menu.
 * Choosing save runs validateInputs, which calls saveCode only when every check passes.
 * onActivityResult serves two requests: 10003 reads the picked contact into the contact map
 * through retrieveCursorData and copies it into the form, and 10005 finishes the activity.
 */
package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.Utils;
import com.garvofen.ralvenia.utils.Validation;

import java.util.HashMap;

/**
 * vCard create a Code activity.
 */

public class CreationVCardActivity extends SherlockActivity {
    private static final String TAG = "MT_VCARD_CONTACTS";
    private ActionBar actionBar;
    /**
     * The six vcard_* fields hold the vCard itself; emailEdit is the recipient address and is
     * never cleared or filled from a contact.
     */
    private EditText editVcardFirstname, editVcardLastname, editVcardPhone, editVcardCompany, editVcardEmail, editVcardSite, emailEdit;
    /**
     * Keys are the column names returned by the queries, except that each value column is stored
     * under "phone", "email", "company" or "site".
     */
    private HashMap<String, String> contact;
    private Menu myMenu;

    private LinearLayout openContacts;

    /**
     * All four start true; the icon turns create_save_blue only when the last of them becomes
     * false, and emptying any one of them turns it back to create_save.
     */
    private boolean firstNameEmpty = true;
    private boolean lastNameEmpty = true;
    private boolean phoneNumberEmpty = true;
    /**
     * Tracks R.id.email, the recipient field, not vcard_email.
     */
    private boolean mailEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_vcard);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        editVcardFirstname = (EditText) findViewById(R.id.vcard_firstname);
        editVcardLastname = (EditText) findViewById(R.id.vcard_lastname);
        editVcardPhone = (EditText) findViewById(R.id.vcard_phone);
        editVcardCompany = (EditText) findViewById(R.id.vcard_company);
        editVcardEmail = (EditText) findViewById(R.id.vcard_email);
        editVcardSite = (EditText) findViewById(R.id.vcard_site);
        emailEdit = (EditText) findViewById(R.id.email);

        openContacts = (LinearLayout) findViewById(R.id.open_contacts);
        openContacts.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // The picked contact's URI comes back to onActivityResult under request code
                // 10003.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 10003);
            }
        });

        // Keeps the "http://" prefix in front of the entered site
        editVcardSite.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String check = editVcardSite.getText().toString();
                if (s.length() > 0 && !s.toString().startsWith("http://")) {
                    editVcardSite.setText("http://" + check);
                    Selection.setSelection(editVcardSite.getText(), editVcardSite.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });


        EditText editFirstName = (EditText) findViewById(R.id.vcard_firstname);
        editFirstName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    firstNameEmpty = true;

                    if (myMenu != null) myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);

                } else {
                    firstNameEmpty = false;
                    if (myMenu != null && !firstNameEmpty && !lastNameEmpty && !phoneNumberEmpty && !mailEmpty) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
                    }
                }
            }
        });
        EditText editLastName = (EditText) findViewById(R.id.vcard_lastname);
        editLastName.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    lastNameEmpty = true;

                    if (myMenu != null) myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);

                } else {
                    lastNameEmpty = false;
                    if (myMenu != null && !firstNameEmpty && !lastNameEmpty && !phoneNumberEmpty && !mailEmpty) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
                    }
                }
            }
        });
        EditText editPhone = (EditText) findViewById(R.id.vcard_phone);
        editPhone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    phoneNumberEmpty = true;

                    if (myMenu != null) myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);

                } else {
                    phoneNumberEmpty = false;
                    if (myMenu != null && !firstNameEmpty && !lastNameEmpty && !phoneNumberEmpty && !mailEmpty) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
                    }
                }
            }
        });
        // Same view as emailEdit, the recipient field.
        EditText editEmail = (EditText) findViewById(R.id.email);
        editEmail.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    mailEmpty = true;

                    if (myMenu != null) myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);

                } else {
                    mailEmpty = false;
                    if (myMenu != null && !firstNameEmpty && !lastNameEmpty && !phoneNumberEmpty && !mailEmpty) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.create, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        myMenu = menu;
        // Each time the menu is prepared the icon is reset to create_save regardless of the flags.
        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.save_code:
                validateInputs();
                return true;
            default:
                return false;
        }
    }

    private void validateInputs() {
        String firstname = editVcardFirstname.getText().toString().trim();
        String lastname = editVcardLastname.getText().toString().trim();
        String phone = editVcardPhone.getText().toString().trim();
        String email = editVcardEmail.getText().toString().trim();
        String site = editVcardSite.getText().toString().trim();
        String to = emailEdit.getText().toString().trim();

        if (firstname.equals("")) {
            Utils.alertMsg(this, getResources().getString(R.string.missing_first_name));
        } else if (lastname.equals("")) {
            Utils.alertMsg(this, getResources().getString(R.string.missing_last_name));
        } else if (phone.equals("")) {
            Utils.alertMsg(this, getResources().getString(R.string.missing_phone));
        } else if (!email.equals("") && !Validation.isEmailValid(email)) {
            Utils.alertMsg(this, getResources().getString(R.string.invalid_vcard_email));
        } else if (!site.equals("") && !URLUtil.isValidUrl(site)) {
            Utils.alertMsg(this, getResources().getString(R.string.invalid_site));
        } else if (to.equals("")) {
            Utils.alertMsg(this, getResources().getString(R.string.missing_email));
        } else if (!Validation.isEmailValid(to)) {
            Utils.alertMsg(this, getResources().getString(R.string.invalid_email));
        } else {
            saveCode();
        }
    }

    private void saveCode() {

        // Values are positional, in the order first name, last name, phone, company, email, site;
        // empty optional fields are passed as empty strings rather than left out.
        String[] values = {
                editVcardFirstname.getText().toString().trim(),
                editVcardLastname.getText().toString().trim(),
                editVcardPhone.getText().toString().trim(),
                editVcardCompany.getText().toString().trim(),
                editVcardEmail.getText().toString().trim(),
                editVcardSite.getText().toString().trim(),};

        Intent i = new Intent(this, CreateCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("email", emailEdit.getText().toString().trim());
        // createType 4 marks a vCard; the recipient travels separately under "email", not inside
        // the array.
        bundle.putInt("createType", 4);
        bundle.putStringArray("vcard", values);

        i.putExtras(bundle);
        startActivityForResult(i, 10005);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Reset before the request code is checked, so values from an earlier pick never carry
        // over into this one.
        contact = new HashMap<String, String>();

        if (requestCode == 10005) {
            finish();
        } else {
            if (requestCode == 10003) {
                if (intent != null) {
                    Uri Data = intent.getData();
                    if (Data != null) {
                        // The last path segment of the picked contact URI serves as the contact id
                        // in all four queries below.
                        String num = Data.getLastPathSegment();
                        String Selections = ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?";

                        // Only the first row is kept by retrieveCursorData, so a contact with
                        // several numbers yields the first one the provider returns.
                        Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, Selections, new String[]{num}, null);
                        retrieveCursorData(c, "phone");

                        // Its display name, when present, replaces the one from the phone query,
                        // and it supplies the name when the contact has no phone row.
                        c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.CommonDataKinds.Email.DISPLAY_NAME}, Selections, new String[]{num}, null);
                        retrieveCursorData(c, "email");

                        // Data holds every kind of contact detail, so rows are filtered by MIME
                        // type as well as contact id; otherwise the value column of an unrelated
                        // row could be stored as the company.
                        c = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY}, ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{num, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);
                        retrieveCursorData(c, "company");

                        c = getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Website.URL},
                                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                new String[]{num, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE}, null);

                        retrieveCursorData(c, "site");

                        // Clearing first drops values left from an earlier pick or typing that the
                        // new contact lacks; it also fires the watchers, so the flags and icon
                        // follow the refilled values.
                        clearForm();
                        fillForm();
                    }
                }
            }
        }
    }

    /**
     * Leaves emailEdit untouched, so a recipient typed before picking a contact is kept.
     */
    private void clearForm() {
        editVcardFirstname.setText("");
        editVcardLastname.setText("");
        editVcardEmail.setText("");
        editVcardPhone.setText("");
        editVcardCompany.setText("");
        editVcardSite.setText("");
    }

    /**
     * Splits the display name on single spaces and keeps the first and last words: "Ann Marie Lee"
     * gives "Ann" and "Lee", dropping "Marie"; a one-word name such as "Cher" sets only the first
     * name, and the last name stays blank after clearForm.
     */
    private void fillForm() {
        String displayName = contact.get(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
        if (displayName != null) {
            String[] name = displayName.split(" ");
            editVcardFirstname.setText(name[0]);

            if (name.length > 1) {
                editVcardLastname.setText(name[name.length - 1]);
            }
        }

        // A key exists only if retrieveCursorData found a non-null value, so a missing detail
        // leaves the cleared field empty.
        if (contact.containsKey("phone")) {
            editVcardPhone.setText(contact.get("phone"));
        }

        if (contact.containsKey("email")) {
            editVcardEmail.setText(contact.get("email"));
        }

        if (contact.containsKey("company")) {
            editVcardCompany.setText(contact.get("company"));
        }

        if (contact.containsKey("site")) {
            editVcardSite.setText(contact.get("site"));
        }
    }

    // Stores the first row's non-null columns, the "data1" column under the given key
    private void retrieveCursorData(Cursor cursor, String key) {
        // moveToFirst is false for an empty result, and then nothing is stored.
        if (cursor != null && cursor.moveToFirst()) {
            for (String name : cursor.getColumnNames()) {
                int idx = cursor.getColumnIndex(name);
                if (cursor.getString(idx) != null) {
                    // Phone.NUMBER, Email.DATA, Organization.COMPANY and Website.URL all name the
                    // same "data1" column, so this test renames the value column of all four
                    // queries to the caller's key, while display_name keeps its own name.
                    contact.put(name.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? key : name, cursor.getString(idx));
                }
            }
        }
        // Closed whether or not a row was found; a null cursor is skipped.
        if (cursor != null) {
            cursor.close();
        }
    }
}
