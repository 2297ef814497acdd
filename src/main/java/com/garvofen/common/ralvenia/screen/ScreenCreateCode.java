/*
 * A form screen for building a QR code of one content type: SMS, call, contact, web or plain text.
 * onCreate reads the code, title, type and database id from the intent extras. TEXT content goes
 * straight to showContent; other content goes first through the SDK parser, whose callback calls
 * showContent on the UI thread. showContent flips contentFlipper to the page for the contentType
 * field, fills its fields and wires its buttons. On generate, the fields are checked and encoded,
 * the tag is stored in the background, ScreenGenerateCode is started and finishActivity is called.
 * A contact picked from the contacts app is read on a worker thread and written into the form.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralvenia.sdk.Sdk;
import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParserCallback;
import com.garvofen.common.ralvenia.async.BackgroundExecutor;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback;
import com.garvofen.ralvenia.R;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScreenCreateCode extends ActivityBase {
	/**
	 * Keys of the extras read in onCreate; the content type extra holds a ContentType name, and
	 * the database id extra holds a long.
	 */
	public static final String EXTRA_KEY_CODE_CONTENT = "EXTRA_KEY_CODE_CONTENT";
	public static final String EXTRA_KEY_CODE_TITLE = "EXTRA_KEY_CODE_TITLE";
	public static final String EXTRA_KEY_CODE_CONTENT_TYPE = "EXTRA_KEY_CODE_CONTENT_TYPE";
    public static final String EXTRA_KEY_CODE_DATABASE_ID = "EXTRA_KEY_CODE_DATABASE_ID";

    /**
     * Holds one page per content type, and every field lookup goes through its current view. An id
     * that belongs to another page therefore finds nothing.
     */
    ViewFlipper contentFlipper;

    /**
     * Taken from the current page by showContent, so it is null until showContent has run; the
     * text watcher enables and disables it.
     */
    Button generateButton;
    /**
     * Used from the background runnable of GenerateClickListener to remove the edited code and
     * store the new one.
     */
    ApplicationParserCallback parserCallback = new ApplicationParserCallback();
    /**
     * Read by onCreateDialog for dialog 100; refuse sets both before showing that dialog.
     */
    String dialogTitle = "";
    String dialogMessage = "";
    
	/**
	 * Set from the extras and falls back to UNKNOWN when the name is missing or invalid; it
	 * decides which page showContent shows.
	 */
	ContentType contentType = ContentType.UNKNOWN;
    /**
     * A negative value means a new code; zero or more means an existing code is being edited,
     * which changes the labels and makes generate remove the previous content.
     */
    long databaseId = -1;
	/**
	 * Raw string of the code being edited, "" for a new code; onCreate parses it to prefill the
	 * form.
	 */
	private String content = "";
	String title = "";
    private Button cancelButton;
	private TextView titleView;
    

	/**
	 * Each listener is created once with a back reference to this screen and is reused on every
	 * showContent call.
	 */
	private View.OnClickListener KlickListenerGenerateButton = new GenerateClickListener(this);
    private View.OnClickListener KlickListenerCancelButton = new CancelClickListener(this);
    private View.OnClickListener KlickListenerAddToContactsButton = new ContactsClickListener(this); 
    /**
     * Loads the details of the contact picked in the contacts app in the background.
     */

    private void loadContactFromIntent(final Intent data) {    	
    	// The contact queries run on this thread instead of the UI thread; LoadContactThread posts
    	// the field updates back with runOnUiThread.
    	new LoadContactThread(this, data).start();
    	
    }
    
    private void moveCursorToEnd(EditText editbox) {
        editbox.setSelection(editbox.getText().toString().length());
    }
    
	/**
	 * One watcher instance is shared by all the fields it is added to.
	 */
	private TextWatcher textWatcher = new TextChangedWatcher(this);
    
    final void showContent(final ContentType type, final Tag tag, final String title) {
    	String defTitle;
    	// Title precedence: the title argument if it is non-empty, else the tag's title, else "".
    	if (title == null || title.length() == 0) {
    		if (tag != null) {
    			defTitle = tag.getTitle();
    		} else {
    			defTitle = "";
    		}
    	} else {
    		defTitle = title;
    	}
		EditText mobilePhone = null;
    	EditText message = null;
    	String defCodeTitle = null;
    	
		// The page comes from the contentType field, not the type parameter; type only picks the
		// labels. UNKNOWN and any other value fall through to the TEXT page.
		switch (contentType) {
		case SMS:
			//SMSTO:5555:s
			contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(findViewById(R.id.screen_create_code_sms_content)));
			// Fields are looked up after the flip, because only the current view holds them; the
			// SMS body is capped at 160 characters and the number at 30.
			mobilePhone = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_sms_phone_number_editbox));
			setMaxLength(mobilePhone, 30);
			message = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_sms_body_editbox));
			setMaxLength(message, 160);
			if (tag != null) {
				// The values come from the map that the SDK parser filled, keyed by the names
				// shown.
				mobilePhone.setText((CharSequence)tag.getFields().get("MSG_TO"));
				message.setText(((CharSequence)tag.getFields().get("MSG_BODY")));
			} else {
				mobilePhone.setText("");
				message.setText("");
			}
			// The watcher keeps the generate button in step with these fields.
			mobilePhone.addTextChangedListener(textWatcher);
			message.addTextChangedListener(textWatcher);

			break;
		case CALL:
			contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(findViewById(R.id.screen_create_code_call_content)));
			mobilePhone = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_call_phone_number_editbox));
			setMaxLength(mobilePhone, 30);
			if (tag != null) {				
				mobilePhone.setText((CharSequence)tag.getFields().get("PHONE_NUMBER"));
			} else {
				mobilePhone.setText("");
			}
			mobilePhone.addTextChangedListener(textWatcher);
			break;
		case CONTACT:
			contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(findViewById(R.id.screen_create_code_contact_content)));
			EditText firstname = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_first_name_editbox));
			EditText lastname = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_last_name_editbox));
			EditText phone_number = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_phone_editbox));
			EditText email = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_email_editbox));
			EditText website = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_website_editbox));
			setMaxLength(firstname, 50);
			setMaxLength(lastname, 50);
			setMaxLength(phone_number, 30);
			setMaxLength(email, 100);
			setMaxLength(website, 255);

			if (tag != null) {
				firstname.setText((CharSequence)tag.getFields().get("CONTACT_FIRST_NAME"));
				lastname.setText((CharSequence)tag.getFields().get("CONTACT_LAST_NAME"));
				phone_number.setText((CharSequence)tag.getFields().get("CONTACT_PHONE_MOBILE"));
				email.setText((CharSequence)tag.getFields().get("CONTACT_EMAIL_OTHER"));
				// For the website, the OTHER entry wins when its key exists; otherwise the WORK
				// entry is used.
				if (tag.getFields().containsKey("CONTACT_WEBSITE_OTHER")) {
					website.setText((CharSequence)tag.getFields().get("CONTACT_WEBSITE_OTHER"));
				} else {
					website.setText((CharSequence)tag.getFields().get("CONTACT_WEBSITE_WORK"));
				}
			} else {
				firstname.setText("");
				lastname.setText("");
				phone_number.setText("");
				email.setText("");
				website.setText("");
			}
			
			// The contact fields get no text watcher, so the button stays as enabled further down.
			moveCursorToEnd(firstname);
			break;
		case WEB:
			contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(findViewById(R.id.screen_create_code_url_content)));
			final EditText url_editbox = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_url_editbox));
			setMaxLength(url_editbox, 255);
			if (tag != null) {				
				url_editbox.setText((CharSequence)tag.getFields().get("URI"));
			} else {
				url_editbox.setText("http://");
			}
			url_editbox.addTextChangedListener(textWatcher);
			moveCursorToEnd(url_editbox);
			break;
		default:
		case TEXT:
			contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(findViewById(R.id.screen_create_code_text_content)));
			final EditText edittext_editbox = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_text_editbox));
			setMaxLength(edittext_editbox, 100);
			if (tag != null) {				
				// The text page shows the tag's whole raw data rather than a parsed field.
				edittext_editbox.setText(tag.getRawData());
			} else {
				edittext_editbox.setText("");
			}
			edittext_editbox.addTextChangedListener(textWatcher);			
			moveCursorToEnd(edittext_editbox);
			break;
		}
		
		// Only the SMS and CALL branches set these, so their carets move only after both texts are
		// set.
		if (mobilePhone != null) {
			moveCursorToEnd(mobilePhone);
		}
		if (message != null) {
			moveCursorToEnd(message);
		}
		
		defCodeTitle = defTitle;
		

		// Not every page may have a title box, hence the null check; when it exists it gets the
		// chosen default title.
		EditText createCodeTitle = ((EditText)contentFlipper.getCurrentView().findViewById(R.id.create_code_code_title_editbox));
		if (createCodeTitle!= null) {
			setMaxLength(createCodeTitle, 100);
			createCodeTitle.setText(defCodeTitle);
			moveCursorToEnd(createCodeTitle);
		}
		
		// Only a page that has the contacts button gets the picker listener.
		Button addContactButton = (Button)contentFlipper.getCurrentView().findViewById(R.id.create_code_contact_from_contacts_button);
		if (addContactButton != null) {
			addContactButton.setOnClickListener(KlickListenerAddToContactsButton);
		}
		
		// A negative databaseId means a new code: the labels become a create title and a create
		// button.
		String[] labels = getTitleAndButtonLabels(type, databaseId < 0);
		
		titleView = (TextView) contentFlipper.getCurrentView().findViewById(R.id.create_code_title);
		if (titleView != null) {
			titleView.setText(labels[0]);
		}
		generateButton = (Button)contentFlipper.getCurrentView().findViewById(R.id.create_code_generate_button);
		if (generateButton != null) {
			generateButton.setOnClickListener(this.KlickListenerGenerateButton);
			// Re-enabled on each call whatever the fields hold; the watcher adjusts it after the
			// next edit.
			generateButton.setEnabled(true);
			generateButton.setText(labels[1]);
		}

		cancelButton = (Button)contentFlipper.getCurrentView().findViewById(R.id.create_code_cancel_button);
		if (cancelButton != null) {
			cancelButton.setOnClickListener(this.KlickListenerCancelButton);
		}
    	
    }
    
    /**
     * Returns the screen title at index 0 and the generate button label at index 1. For example,
     * WEB with isNew false gives the edit screen title and the misc_save label; the default branch
     * covers TEXT and UNKNOWN.
     */
    private String[] getTitleAndButtonLabels(ContentType type, boolean isNew) {
    	String[] labels = {"", ""};
    	if (isNew) {
    		labels[1] = getResources().getString(R.string.codes_create_create);
    	} else {
    		labels[1] = getResources().getString(R.string.misc_save);
    	}
    	switch(type) {
    	    case WEB:
    	    	labels[0] = getResources().getString(isNew ? R.string.codes_create_web_screen_title : R.string.codes_create_edit_screen_title);
    	    	break;
    	    case CONTACT:
    	    	labels[0] = getResources().getString(isNew ? R.string.codes_create_contact_sceen_title : R.string.codes_create_edit_screen_title);
    	    	break;
    	    case SMS:
    	    	labels[0] = getResources().getString(isNew ? R.string.codes_create_sms_screen_title : R.string.codes_create_edit_screen_title);
    	    	break;
    	    case CALL:
    	    	labels[0] = getResources().getString(isNew ? R.string.codes_create_call_screen_title : R.string.codes_create_edit_screen_title);
    	    	break;
    	    default:
    	    	labels[0] = getResources().getString(isNew ? R.string.codes_create_text_screen_title : R.string.codes_create_edit_screen_title);
    	    	break;
    	}
    	
    	return labels;
    }
    /**
     * The argument is the id passed in by LoadContactThread; it filters the Data table to
     * StructuredName rows. Returns {first, last}, both "" when no row matches.
     */
    private String[] queryContactName(final String phone) {
    	
    	String[] name = { "", "" };
    	    	
    	Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ? AND " + "mimetype" + " = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'", new String[] { phone }, null);
    	// Only the first matching row is read.
    	if (cursor.moveToFirst()) {
    		String firstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)); 
    		String lastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)); 

    		if (firstName == null) {
    			firstName = "";
    		}
    		if (lastName == null) {
    			lastName = "";
    		}
    		// if lastName is empty, take the last word of the first name as last name
    		if (lastName.length() == 0) {
    			String[] s = firstName.split(" ");
    			if (s.length >= 2) {
        			lastName = s[s.length-1];
        			firstName = "";
        			for (int i = 0; i != s.length-1; i++) {
        				firstName += ("" + s[i]);
        			}
    			}
    		}
    		
    		name[0] = firstName;    		
    		name[1] = lastName;
    	}
    	
    	cursor.close();
    	
    	return name;
    }
    
    /**
     * Scans every phone row of the contact and keeps the number with the highest priority: mobile
     * 5, work 4, home 3, other 2, anything else 1. Because the comparison is strict, the first row
     * wins a tie; for example, home then mobile gives the mobile number. Returns "" when there are
     * no rows.
     */
    final String queryContactPhone(final String phone) {

    	String phoneNumber = "";
    	int phoneNumberPriority = 0;    	
    	
    	Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { phone }, null);
    	while (cursor.moveToNext()) {
    		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); 
    		int priority = type == ContactsContract.CommonDataKinds.Phone.TYPE_HOME ? 3 :
    			( type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE ? 5 : 
    			  ( type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK ? 4 : 
    				( type == ContactsContract.CommonDataKinds.Phone.TYPE_OTHER ? 2 : 1
    				)
    			  )
    			);
    		if (priority > phoneNumberPriority) {
    			phoneNumberPriority = priority;
    			phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
    		}
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return phoneNumber;
    }

    /**
     * Same scheme for e-mail with other priorities: other 5, work 4, home 3, mobile 2, anything
     * else 1. The address is read from the DATA column.
     */
    final String queryContactEmail(final String phone) {
    	
    	String emailAddr = "";
    	int emailPriority = 0;
    	
    	Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { phone }, null);
    	while (cursor.moveToNext()) {
    		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
    		int priority = type == ContactsContract.CommonDataKinds.Email.TYPE_HOME ? 3 : ( type == ContactsContract.CommonDataKinds.Email.TYPE_WORK ? 4 : ( type == ContactsContract.CommonDataKinds.Email.TYPE_OTHER ? 5 : 
    			  ( type == ContactsContract.CommonDataKinds.Email.TYPE_MOBILE ? 2 : 1 
    				) ) );
    		if (priority > emailPriority) {
    			emailAddr = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
    			emailPriority = priority;
    		}
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return emailAddr;
    }

    /**
     * Same scheme for websites: home 5, homepage 4, work 3, other 2, anything else 1. The URL
     * column is read from Data rows of the Website mimetype.
     */
    final String queryContactWebsite(final String phone) {
    	
    	String website = "";
    	int emailPriority = 0;
    	
    	Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, "contact_id = ? AND " + "mimetype" + " = '" + ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE + "'", new String[] { phone }, null);
    	while (cursor.moveToNext()) {
    		int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.TYPE)); 
    		int priority = type == ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE ? 4 : ( type == ContactsContract.CommonDataKinds.Website.TYPE_HOME ? 5 : ( type == ContactsContract.CommonDataKinds.Website.TYPE_WORK ? 3 : ( type == ContactsContract.CommonDataKinds.Website.TYPE_OTHER ? 2 : 1 ) ) );  
    		if (priority > emailPriority) {
    			website = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Website.URL));
    			emailPriority = priority;
    		}
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	return website;
    }
	    
    /**
     * Keeps digits, and a '+' only at index 0 of the trimmed text. For example, " +49 (30) 123-4 "
     * gives "+49301234". Because && binds tighter, the test reads plus-at-start OR digit.
     */
    final String extractDigits(final String str) {
    	
    	StringBuilder result = new StringBuilder();
    	
    	// remove white space
    	final String trim = str.trim();
    	
    	for (int i = 0; i != trim.length(); i++) {
    		final char c = trim.charAt(i);
    		if ((c == '+' && i == 0) || (c >= '0') && (c <= '9')) {
    			result.append(c);
    		}
    	}
    	return result.toString();
    } 

	/**
	 * Replaces the first LengthFilter found, so repeated calls on the same box keep just one
	 * length limit. Otherwise it appends a new one and keeps the other filters.
	 */
	protected static void setMaxLength(final EditText editText, final int maxLength) {
		final InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(maxLength);
		InputFilter[] filters = editText.getFilters();
		if (filters != null) {
			boolean updated = false;
			for (int i = 0; i < filters.length; i++) {
				if (filters[i] instanceof InputFilter.LengthFilter) {
					// The array returned by getFilters is changed in place and then set back.
					filters[i] = lengthFilter;
					updated = true;
					break;
				}
			}
			if (updated) {
				editText.setFilters(filters);
			} else {
				InputFilter[] newFilters = new InputFilter[filters.length + 1];
				System.arraycopy(filters, 0, newFilters, 0, filters.length);
				newFilters[filters.length] = lengthFilter;
				editText.setFilters(newFilters);
			}
		} else {
			InputFilter[] newFilters = new InputFilter[1];
			newFilters[0] = lengthFilter;
		    editText.setFilters(newFilters);
		}
	}
	
	
    /**
     * Builds "01", the number, a bar and the title; for example, ("+4930", "Office") gives
     * "01+4930|Office".
     */
    public String createCallCode(final String phoneNumber, final String title) {

		StringBuilder result = new StringBuilder();
		
		// CALL_PHONE
		result.append("01"); 
		// allowed characters for PHONE_NUMBER are '+', '0123456789' 
		result.append(phoneNumber);
		
		result.append("|" + title);
		
		return result.toString();
	}
	
	/**
	 * Builds a vCard 2.1 text with a line only for each non-empty value. For example, last "Lee"
	 * and first "Ann" give "N:Lee;Ann;;;". With every value empty, only the BEGIN, VERSION and END
	 * lines remain, and GenerateClickListener checks for exactly that string.
	 */
	public String createContactCode(
			final String lastName,
			final String firstName,
			final String phoneNumber,
			final String email,
			final String website) {

		StringBuilder result = new StringBuilder();
		
		// CREATE VCARD STRING
		result.append("BEGIN:VCARD\nVERSION:2.1\n");
		
		if ((lastName.length() != 0) || (firstName.length() != 0)) {
			// lastname;firstname;;
			result.append("N:" + lastName + ";" + firstName + ";;;\n");
		}		
		
		if (phoneNumber.length() != 0) {
			result.append("TEL;PREF;CELL:" + phoneNumber + "\n");
		}
		
		if (email.length() != 0) {

			result.append("EMAIL;PREF;INTERNET:" + email + "\n");
		}
		
		if (website.length() != 0) {

			result.append("URL;PREF;WORK:" + website + "\n");
		}
		
		result.append("END:VCARD");
		
		return result.toString();
	}

	/**
	 * For example, ("5555", "hi") gives "SMSTO:5555:hi".
	 */
	public String createSmsCode(final String phoneNumber, final String message, final String title) {

		StringBuilder result = new StringBuilder();
		
		// SMSTO
		result.append("SMSTO:"); 
		// allowed characters for PHONE_NUMBER are '+', '0123456789' 
		result.append(phoneNumber);
		
		result.append(":");
		result.append(message);
		
		return result.toString();
	}
	
	public String createTextCode(final String text) {
		return text;
	}
	
	public String createWebCode(final String url, final String title) {
		final String trim = url.trim();
		final String lowerCase = trim.toLowerCase(); 
		// append title
		return (lowerCase.startsWith("http://www.") ? "042" + trim.substring("http://www.".length()) + "|" + title : (lowerCase.startsWith("http://") ? "041" + trim.substring("http://".length()) + "|" + title :(lowerCase.startsWith("https://www.") ? "044" + trim.substring("https://www.".length()) + "|" + title : (lowerCase.startsWith("https://") ? "043" + trim.substring("https://".length()) + "|" + title : (isUrlValid(trim, false) ? "04" + trim + "|" + title : "041" + trim + "|" + title)))));
	}
	
	
    public boolean isEmailValid(final String email) {
        Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
        boolean result = pattern.matcher(email).matches();
        StringTokenizer tok = new StringTokenizer(email, ".");
        String lastToken = null;
        while (tok.hasMoreTokens()) {
        	lastToken = tok.nextToken();
        }
        
        return result && lastToken.length() >= 2 && email.length() - 1 != lastToken.length();
    }
    
    /**
     * True only for non-empty trimmed text of digits, with an optional '+' at the start; for
     * example, "+4930" passes and "030 12" fails on its inner space.
     */
    public boolean isPhoneNumberValid(String str) {
    	// remove white space
    	str = str.trim();
    	if (str.length() == 0) {
    		return false;
    	}
    	
    	for (int i = 0; i != str.length(); i++) {
    		final char c = str.charAt(i);
    		if (c == '+') {
    			if (i != 0) {
    				return false;
    			}
    		} else if ((c < '0') || (c > '9')) {
				return false;
			}
    	}
    	
    	return true;
    }

    // Matches URLs with one of the listed schemes; optionally retries with "http://" prepended.
    public boolean isUrlValid(final String url, final boolean allowMissingScheme) {
        // Requires a listed scheme, a host of letters, digits, '-', '.' or '_' ending in a 2 to 5
        // letter suffix, optional path segments and an optional query. For example, "example.com"
        // passes only when allowMissingScheme is true.
        Pattern p = Pattern.compile("^((https|http|ftp|file|rtsp|market)://)[\\-a-zA-Z0-9\\._]+\\.[a-zA-Z]{2,5}(/[\\-a-zA-Z0-9\\._#%+!]*)*(\\?(.*))?$");
        Matcher m = p.matcher(url);
        return m.matches() || (allowMissingScheme && p.matcher("http://" + url).matches());
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		    // 10000 is the request code that ContactsClickListener uses, and a contact is loaded
		    // only when the picker returns RESULT_OK.
		    case 10000:
		    	if (resultCode == Activity.RESULT_OK) {
		    		loadContactFromIntent(data);
		    	}
		    	break;
		}
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.logEvent("screen_create_code", "on_create");		
		setContentView(R.layout.screen_create_code);
		// The header switcher is set to show the scan button.
		ViewFlipper vf = (ViewFlipper)findViewById(R.id.header_button_switcher);
		if (vf != null) {
			vf.setDisplayedChild(vf.indexOfChild(findViewById(R.id.header_button_scan)));
		}
		findViewById(R.id.header_button_scan).setOnClickListener(new HeaderScanClickListener(this));
    	
    	// Must be set before any showContent call, since that method and field() depend on it.
    	contentFlipper = (ViewFlipper)findViewById(R.id.screen_create_code_ui_content);

	    Bundle data = getIntent().getExtras();
	    if (data != null) {
	    	if (data.containsKey(EXTRA_KEY_CODE_DATABASE_ID)) {
	    		databaseId = data.getLong(EXTRA_KEY_CODE_DATABASE_ID);
	    	}
	    	if (data.containsKey(EXTRA_KEY_CODE_CONTENT)) {
	    		content = data.getString(EXTRA_KEY_CODE_CONTENT);
	    	}
	    	if (data.containsKey(EXTRA_KEY_CODE_TITLE)) {
	    		title = data.getString(EXTRA_KEY_CODE_TITLE);
	    	}
	    	if (data.containsKey(EXTRA_KEY_CODE_CONTENT_TYPE)) {
	    		final String type = data.getString(EXTRA_KEY_CODE_CONTENT_TYPE);
	    		try {
	    			// valueOf throws for null or an unknown name, and the catch turns that into
	    			// UNKNOWN.
	    			contentType = ContentType.valueOf(type);
	    		} catch (Throwable th) {
	    			contentType = ContentType.UNKNOWN;
	    		}
	    	}
	    }
	    
	    // TEXT content is shown at once. Any other content is parsed first, so the form is not
	    // filled until the parser calls back.
	    if (content != null && content.length() != 0) {
	    	final Tag tag = new Tag(content, BarcodeType.BARCODE_TYPE_QR); 
	    	if (ContentType.TEXT == contentType) {
	    		tag.setContentType(ContentType.TEXT);
	    		tag.setRawData(content);
	    		tag.setResolvedData(content);
		    	showContent(contentType, tag, title);
	    	} else {
	    		Sdk.Instance().getParser().parse(tag, new ParseResultCallback(this), 0, this, null);
	    	}
	    } else {
	    	showContent(contentType, null, title);
	    }
    }
    
    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
			case 100:
				dialog = DialogFactory.createMessageDialog(this, 
						100,
						"dialog_error", dialogTitle, dialogMessage, null, true, null);
			break;
		}
    	return dialog;
    }

    @Override
	protected void onDestroy() {
    	super.onDestroy();
    	Analytics.logEvent("screen_create_code", "on_destroy");		
	}


	/** The text of a field of the page shown, "" without one. */
	final String field(int id) {
		// Returns the trimmed text, or "" when the current page has no view with this id.
		EditText edit = (EditText) contentFlipper.getCurrentView().findViewById(id);
		return null == edit ? "" : edit.getText().toString().trim();
	}

	/**
	 * Makes the code of the form: checked (a number, an e-mail, an address), kept in my codes
	 * (an edited code in place of the old one), then shown; what is wrong goes to dialog 100.
	 */
	static final class GenerateClickListener implements View.OnClickListener {
		private final ScreenCreateCode screen;

		GenerateClickListener(ScreenCreateCode screen) {
			this.screen = screen;
		}

		/**
		 * removeDialog drops the cached dialog, so showDialog calls onCreateDialog again and the
		 * new message appears. The false result is not used by the callers.
		 */
		private boolean refuse(int message) {
			screen.dialogTitle = "";
			screen.dialogMessage = screen.getString(message);
			screen.removeDialog(100);
			screen.showDialog(100);
			return false;
		}

		public void onClick(View view) {
			final String codeTitle = screen.field(R.id.create_code_code_title_editbox);
			String code;
			// Each branch checks and then encodes; a refusal returns early, so nothing is stored
			// and the screen stays open.
			switch (screen.contentType) {
				case SMS:
					if (!screen.isPhoneNumberValid(screen.field(R.id.create_code_sms_phone_number_editbox))) {
						refuse(R.string.message_invalid_phone);
						return;
					}
					code = screen.createSmsCode(screen.extractDigits(screen.field(R.id.create_code_sms_phone_number_editbox)),
							screen.field(R.id.create_code_sms_body_editbox), codeTitle);
					break;
				case CALL:
					if (!screen.isPhoneNumberValid(screen.field(R.id.create_code_call_phone_number_editbox))) {
						refuse(R.string.message_invalid_phone);
						return;
					}
					code = screen.createCallCode(screen.extractDigits(screen.field(R.id.create_code_call_phone_number_editbox)), codeTitle);
					break;
				case CONTACT:
					String phone = screen.field(R.id.create_code_contact_phone_editbox);
					String email = screen.field(R.id.create_code_contact_email_editbox);
					// The contact phone is optional; since it is checked after extractDigits, it
					// fails only when nothing is left, for example "abc" becomes "".
					if (phone.length() > 0 && !screen.isPhoneNumberValid(screen.extractDigits(phone))) {
						refuse(R.string.message_invalid_phone);
						return;
					}
					if (email.length() > 0 && !screen.isEmailValid(email)) {
						refuse(R.string.message_invalid_email);
						return;
					}
					code = screen.createContactCode(screen.field(R.id.create_code_contact_last_name_editbox),
							screen.field(R.id.create_code_contact_first_name_editbox), screen.extractDigits(phone), email,
							screen.field(R.id.create_code_contact_website_editbox));
					// This is exactly what createContactCode returns when every field is empty.
					if ("BEGIN:VCARD\nVERSION:2.1\nEND:VCARD".equals(code)) {
						refuse(R.string.message_empty_code);
						return;
					}
					break;
				case WEB:
					if (!screen.isUrlValid(screen.field(R.id.create_code_url_editbox), true)) {
						refuse(R.string.message_invalid_url);
						return;
					}
					code = screen.createWebCode(screen.field(R.id.create_code_url_editbox), codeTitle);
					break;
				// Covers TEXT and UNKNOWN; an empty text is refused.
				default:
					code = screen.createTextCode(screen.field(R.id.create_code_text_editbox));
					if (0 == code.length()) {
						refuse(R.string.message_empty_code);
						return;
					}
					break;
			}
			final Tag tag = new Tag(code, BarcodeType.BARCODE_TYPE_QR);
			// An UNKNOWN type is stored as TEXT, and the activity started below gets that type
			// name too.
			tag.setContentType(ContentType.UNKNOWN == screen.contentType ? ContentType.TEXT : screen.contentType);
			tag.setTitle(codeTitle);
			// The old content is only considered when a stored code is being edited.
			final String previous = screen.databaseId >= 0 ? screen.content : null;
			new BackgroundExecutor().execute(new Runnable() {
				public void run() {
					// The previous entry is removed only when the new raw data differs from it.
					if (null != previous && !previous.equals(tag.getRawData())) {
						screen.parserCallback.removeTagByValue(previous);
					}
					// The same timestamp is passed for both time arguments.
					long now = System.currentTimeMillis();
					screen.parserCallback.addGeneratedTag(tag, now, now);
				}
			});
			// The result screen is started right away, without waiting for the background store to
			// finish.
			final Intent intent = new Intent(screen, ScreenGenerateCode.class);
			intent.putExtra(ScreenGenerateCode.EXTRA_KEY_CODE_CONTENT, code);
			intent.putExtra(ScreenGenerateCode.EXTRA_KEY_CODE_TITLE, codeTitle);
			intent.putExtra(ScreenGenerateCode.EXTRA_KEY_CODE_CONTENT_TYPE, tag.getContentType().name());
			screen.startActivity(intent);
			ActivityLauncher.onActivityStarted(screen, intent);
			screen.finishActivity();
		}
	}

	static final class CancelClickListener implements View.OnClickListener {
		private final ScreenCreateCode screen;

		CancelClickListener(ScreenCreateCode screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Leaves the screen without storing anything.
			screen.finishActivity();
		}
	}

	/** Picks a contact to fill the form with. */
	static final class ContactsClickListener implements View.OnClickListener {
		private final ScreenCreateCode screen;

		ContactsClickListener(ScreenCreateCode screen) {
			this.screen = screen;
		}

		public void onClick(View view) {
			// Opens the system contact picker; its result returns to onActivityResult under 10000.
			screen.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 10000);
		}
	}

	/** Reads the picked contact's name, best phone, e-mail and web site, then fills the form. */
	static final class LoadContactThread extends Thread {
		private final ScreenCreateCode screen;
		private final Intent data;

		LoadContactThread(ScreenCreateCode screen, Intent data) {
			this.screen = screen;
			this.data = data;
		}

		@Override
		public void run() {
			// Does nothing for a null intent or a null URI.
			Uri contact = null == data ? null : data.getData();
			if (null == contact) {
				return;
			}
			// The last path segment of the picked URI is passed as the id argument to all four
			// queries.
			final String id = contact.getLastPathSegment();
			final String[] name = screen.queryContactName(id);
			final String phone = screen.queryContactPhone(id);
			final String email = screen.queryContactEmail(id);
			final String website = screen.queryContactWebsite(id);
			// The queries run on this thread, and only the view updates are posted to the UI
			// thread.
			screen.runOnUiThread(new Runnable() {
				public void run() {
					View page = screen.contentFlipper.getCurrentView();
					((EditText) page.findViewById(R.id.create_code_contact_first_name_editbox)).setText(name[0]);
					((EditText) page.findViewById(R.id.create_code_contact_last_name_editbox)).setText(name[1]);
					((EditText) page.findViewById(R.id.create_code_contact_phone_editbox)).setText(phone);
					((EditText) page.findViewById(R.id.create_code_contact_email_editbox)).setText(email);
					((EditText) page.findViewById(R.id.create_code_contact_website_editbox)).setText(website);
				}
			});
		}
	}

	/** The generate button can be used while the form holds something. */
	static final class TextChangedWatcher implements TextWatcher {
		private final ScreenCreateCode screen;

		TextChangedWatcher(ScreenCreateCode screen) {
			this.screen = screen;
		}

		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}

		/**
		 * Enabled when the edited text is non-empty or either SMS field is non-empty. On pages
		 * without the SMS ids, field returns "", so only the edited text counts; for example,
		 * clearing the call number disables the button.
		 */
		public void afterTextChanged(Editable text) {
			if (null != screen.generateButton) {
				screen.generateButton.setEnabled(text.toString().trim().length() > 0
						|| screen.field(R.id.create_code_sms_phone_number_editbox).length() > 0
						|| screen.field(R.id.create_code_sms_body_editbox).length() > 0);
			}
		}
	}

	static final class HeaderScanClickListener extends ScanButtonClickListener {
		HeaderScanClickListener(ScreenCreateCode screen) {
			super(screen);
		}
	}

	/** The code to edit is parsed: the form shows its fields. */
	static final class ParseResultCallback implements IParserCallback {
		private final ScreenCreateCode screen;

		ParseResultCallback(ScreenCreateCode screen) {
			this.screen = screen;
		}

		public void onParsingStarted(Tag tag, Object data) {
		}

		public void onParsingFinished(final Tag tag, SdkError error, Object data) {
			// Posted to the UI thread because showContent changes views; it runs whatever error is
			// reported.
			screen.runOnUiThread(new Runnable() {
				public void run() {
					screen.showContent(screen.contentType, tag, screen.title);
				}
			});
		}
	}
}
