package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.Utils;
import com.garvofen.ralvenia.utils.Validation;

/**
 * Twitter create a Code activity.
 */

public class CreationTwitterActivity extends SherlockActivity {


    private ActionBar actionBar;
    private EditText siteUrlEdit, emailEdit;
    private Menu myMenu;
    /**
     * Both flags start true, so the icon stays create_save until each field has had a non-empty
     * text change; the prefix watcher's own setText also reaches the URL flag watcher and counts
     * as one.
     */
    private boolean urlEmpty = true;
    private boolean mailEmpty = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_twitter);

        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        siteUrlEdit = (EditText) findViewById(R.id.url);
        emailEdit = (EditText) findViewById(R.id.email);

        // Keeps the "http://" prefix in front of the entered URL
        siteUrlEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                String check = siteUrlEdit.getText().toString();
                if (!s.toString().startsWith("http://")) {
                    siteUrlEdit.setText("http://" + check);
                    Selection.setSelection(siteUrlEdit.getText(), siteUrlEdit.getText().length());
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Same view as siteUrlEdit; this second watcher only tracks whether the URL text is empty.
        EditText editText = (EditText) findViewById(R.id.url);
        editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    urlEmpty = true;

                    // myMenu is only set in onPrepareOptionsMenu, so a text change before then
                    // leaves the icon alone.
                    if (myMenu != null) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);
                    }

                } else {
                    urlEmpty = false;
                    // Blue needs both flags false, so a non-empty URL alone leaves the icon
                    // unchanged while the email field is still empty.
                    if (!urlEmpty && !mailEmpty && myMenu != null) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
                    }
                }
            }
        });
        // Despite its name this is the recipient email field, the same view as emailEdit.
        EditText editPhone = (EditText) findViewById(R.id.email);
        editPhone.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s == null || s.length() == 0) {
                    mailEmpty = true;

                    if (myMenu != null) {
                        myMenu.findItem(R.id.save_code).setIcon(R.drawable.create_save);
                    }

                } else {
                    mailEmpty = false;
                    if (!urlEmpty && !mailEmpty && myMenu != null) {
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
        // Runs each time the menu is prepared and resets the icon to create_save whatever the
        // flags hold.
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

                String siteUrl = siteUrlEdit.getText().toString().trim();
                String email = emailEdit.getText().toString().trim();

                // Both checks must pass; the field always carries the "http://" prefix, so
                // URLUtil sees a scheme and the pattern confirms a Twitter address.
                if (!URLUtil.isValidUrl(siteUrl) || !siteUrl.matches("(http(s|)://|)twitter.com(/|).*")) {
                    Utils.alertMsg(this, getResources().getString(R.string.invalid_twitter_url));
                } else if (email.equals("")) {
                    Utils.alertMsg(this, getResources().getString(R.string.missing_email));
                } else if (!Validation.isEmailValid(email)) {
                    Utils.alertMsg(this, getResources().getString(R.string.invalid_email));
                } else {
                    saveCode(siteUrl);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * createType 2 marks a Twitter code; request code 10005 is what onActivityResult waits for.
     */
    private void saveCode(String url) {

        Intent i = new Intent(this, CreateCodeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("content", url);
        bundle.putString("email", emailEdit.getText().toString().trim());

        bundle.putInt("createType", 2);
        i.putExtras(bundle);
        startActivityForResult(i, 10005);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any return from CreateCodeActivity, saved or cancelled, also closes this form.
        if (requestCode == 10005) {
            finish();
        }
    }

}
