/*
 * Edits the user's gender, year of birth and postal code with two spinners and a text field, and
 * writes them to the shared app profile when the screen finishes. When the screen only pauses, the
 * form is kept in a private preferences file and onResume restores it. The first resume after
 * onCreate is skipped, because onCreate has already filled the form from the profile. On Back, a
 * changed form with no age posts a delayed message that asks whether to save without one. On
 * finishing, validateAndSave writes the profile and SaveResultRunnable either reports an age under
 * 13 or starts a profile synchronization. The screen listens to the synchronization engine only
 * between onResume and onPause.
 */
package com.garvofen.common.ralvenia.screen;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralvenia.sdk.IUserData;
import com.ralvenia.sdk.utils.SharedPreferencesUtils;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AppProfile;

import java.util.Calendar;

public class ScreenProfile extends ActivityBase implements ISynchronizationListener
{
	public static final String SCREEN_PROFILE_FORM_GENDER = "gender";
	public static final String SCREEN_PROFILE_FORM_AGE = "age";
	public static final String SCREEN_PROFILE_FORM_ZIPCODE = "zipcode";
	public static final String PROFILE_DATA = "temp_profile_data_storage";

	/**
	 * Year-of-birth choices: entry 0 is blank (no age), and entries 1 to 121 count back from the
	 * year before the current one.
	 */
	private final String[] ageOptions = new String[122];
	private EditText zipCodeField = null;
	private Spinner yearSpinner = null;
	private Spinner genderSpinner = null;
	private int currentYear = Calendar.getInstance().get(Calendar.YEAR);
	private String[] genderOptions = null;
	/**
	 * Whether a blank age may be saved; validateAndSave reads it, and the confirm dialog's save
	 * button sets it to true.
	 */
	private boolean ageOptional = true;
	final AppProfile profile = AppContext.getInstance().getProfile();
	/**
	 * Receives message 10, which onKeyDown posts, and shows the dialog asking whether to save
	 * without an age.
	 */
	private Handler handler = new ExitHandler(this);
	/**
	 * Set in onCreate so that the first onResume keeps the values loaded from the profile instead
	 * of overwriting them from preferences.
	 */
	private boolean skipResume = false;

	/**
	 * Returns the position of el in array, or 0 when it is absent, so an unlisted year such as "0"
	 * selects the blank first entry.
	 */
	private int indexOf(String el, String[] array)
	{
		int index = 0;

		for (String elem : array)
		{
			if (el.equals(elem))
			{
				return index;
			}
			index++;
		}

		return 0;
	}

	/**
	 * The year parameter holds an age as a string, not a year of birth; the stored year of birth
	 * is read from the spinner instead. Spaces are stripped from the zip, so "12 345" becomes
	 * "12345". The profile setters run before isChanged is consulted, so NOT_CHANGED depends on
	 * what the profile reports afterwards.
	 */
	private SaveResult validateAndSave(String zip, String year, String gender)
	{
		SaveResult result = SaveResult.SAVE_SUCCESSFUL;

		zip = zip.replaceAll(" ", "");

		AppProfile profile = AppContext.getInstance().getProfile();

		if (year.length() == 0 && !ageOptional)
		{
			result = SaveResult.BELLOW_13;
		}
		else
		{

			// An age or a gender marks the profile as activated; a zip alone does not.
			if (year.length() > 0 || gender.length() > 0)
			{
				profile.setIsActivated(true);
			}

			if (year.length() == 0 && ageOptional)
			{
				// A blank optional age is stored as age -1 and year of birth 0, and 0 later maps
				// back to the blank spinner entry through indexOf.
				profile.setAge(-1);
				profile.setYearOfBirth(0);
				result = SaveResult.SAVE_SUCCESSFUL;
			}

			if (year.length() > 0)
			{
				try
				{
					// Returns BELLOW_13 for an age under 13, or for any age when ages are not
					// optional, before the age, zip or gender is written.
					if (Integer.valueOf(year) < 13 || !ageOptional)
					{
						return SaveResult.BELLOW_13;
					}

				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}

				profile.setAge(Integer.parseInt(year));
				profile.setYearOfBirth(Integer.parseInt((String) yearSpinner.getSelectedItem()));

			}

			profile.setZipCode(zip);
			// Any other string, including an empty one, stores UNKNOWN.
			profile.setGender("male".equalsIgnoreCase(gender) ? IUserData.Gender.MALE
					: "female".equalsIgnoreCase(gender) ? IUserData.Gender.FEMALE : IUserData.Gender.UNKNOWN);

			if (!profile.isChanged())
			{
				result = SaveResult.NOT_CHANGED;
			}

		}

		return result;
	}

	/**
	 * Rebuilds the form from the app profile when synchronization of attribute 5 finishes, so
	 * fetched values replace the ones shown. Setting the adapter resets the selection to position
	 * 0, which stays for any gender other than male (1) or female (2).
	 */
	private void populateFields()
	{
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);

		if (profile.isActivated())
		{
			if (IUserData.Gender.MALE == profile.getGender())
			{
				genderSpinner.setSelection(1, true);
			}
			else
				if (IUserData.Gender.FEMALE == profile.getGender())
				{
					genderSpinner.setSelection(2, true);
				}
		}

		setupYearSpinner(String.valueOf(profile.getYearOfBirth()));

		zipCodeField.setText(profile.getZipCode());
	}

	@Override
	public void updateProgress(int progress)
	{
	}

	private void configureZipField(EditText zipCodeField)
	{
		// Caps the zip at 20 characters and takes plain text input, so letters are accepted as
		// well as digits.
		setMaxLength(zipCodeField, 20);
		zipCodeField.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	private void setupYearSpinner(String yearOfBirth)
	{

		int ageOptionsLength = ageOptions.length;

		ageOptions[0] = "";

		for (int i = 1; i < ageOptionsLength; i++)
		{
			// For current year Y, entry i is Y - i, so entry 1 is Y - 1 and entry 121 is Y - 121.
			ageOptions[i] = String.valueOf(currentYear - i);
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		yearSpinner.setAdapter(adapter);

		// Selects the given year, or the blank entry when the year isn't listed, for example the
		// year of birth 0 of a profile without an age.
		yearSpinner.setSelection(indexOf(yearOfBirth, ageOptions), true);

	}

	public void setTheFocus(final View view)
	{
		view.setOnTouchListener(new FocusTouchListener(this, view));
	}

	private void setAgeOptional(boolean value)
	{
		ageOptional = value;
	}

	/**
	 * Replaces the first existing LengthFilter in place, or appends a new one and keeps the other
	 * filters. For example, filters [A] with no length filter become [A, LengthFilter(20)].
	 */
	protected static void setMaxLength(EditText view, int maxLength)
	{
		InputFilter.LengthFilter filter;

		filter = new InputFilter.LengthFilter(maxLength);
		InputFilter[] currentFilters = view.getFilters();

		if (currentFilters != null)
		{
			for (int i = 0; i < currentFilters.length; i++)
			{
				if (currentFilters[i] instanceof InputFilter.LengthFilter)
				{
					currentFilters[i] = filter;
					view.setFilters(currentFilters);
					return;
				}
			}
			InputFilter[] newFilters = new InputFilter[currentFilters.length + 1];
			System.arraycopy(currentFilters, 0, newFilters, 0, currentFilters.length);
			newFilters[currentFilters.length] = filter;
			view.setFilters(newFilters);
		}
		else
		{
			view.setFilters(new InputFilter[] {filter});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Analytics.logEvent("screen_profile", "on_create");

		setContentView(R.layout.screen_profile);

		genderOptions = getResources().getStringArray(R.array.profile_gender_array);
		yearSpinner = (Spinner) findViewById(R.id.screen_profile_spinner_year_of_birth);
		zipCodeField = (EditText) findViewById(R.id.screen_profile_edittext_zipcode);
		genderSpinner = (Spinner) findViewById(R.id.screen_profile_gender_spinner);

		configureZipField(zipCodeField);

		skipResume = true;

		AppProfile profile = AppContext.getInstance().getProfile();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		genderSpinner.setAdapter(adapter);

		if (profile.isActivated())
		{
			if (IUserData.Gender.MALE == profile.getGender())
			{
				genderSpinner.setSelection(1, true);
			}
			else
				if (IUserData.Gender.FEMALE == profile.getGender())
				{
					genderSpinner.setSelection(2, true);
				}
		}

		setupYearSpinner(String.valueOf(profile.getYearOfBirth()));

		zipCodeField.setText(profile.getZipCode());

	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog 100: save makes the age optional and finishes the screen, so the finishing
			// onPause writes the form; cancel leaves the screen open to pick an age.
			case 100:
				final AgeConfirmSaveListener confirmSaveList = new AgeConfirmSaveListener(this);
				final AgeConfirmCancelListener confirmCancelList = new AgeConfirmCancelListener(this);
				dialog = DialogFactory.createConfirmationDialog(this, 100,
						"dialog_age_confirmation",
						"",
						getResources().getString(R.string.profile_age_not_set_message),
						-1,
						getResources().getString(R.string.misc_save),
						"save",
						confirmSaveList, true, // positive
						getResources().getString(R.string.misc_cancel), "cancel", confirmCancelList, true, // negative
						null // neutral
						);
				break;

			default:
				break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Analytics.logEvent("screen_profile", "on_destroy");
	}

	@Override
	public void onItemSynchronizationFinished(int attributeID, SynchronizationError error)
	{
		switch (attributeID)
		{
			// Only attribute 5 reloads the form; other attributes are ignored.
			case 5:
				populateFields();
				break;
			default:
				break;
		}
	}

	@Override
	public void onItemSynchronizationStarted(int attributeID)
	{

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean shouldFallThrow = false;

		// The selected gender text maps to "male" or "female" through gender array entries 1 and
		// 2, and to an empty string otherwise.
		String gender = genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[1]) ? "male" : genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[2]) ? "female"
				: "";

		IUserData.Gender g = profile.getGender();

		String userProfileGender = g == IUserData.Gender.MALE ? "male" : g == IUserData.Gender.FEMALE ? "female" : "";

		int profileSelectedAge = -1;

		String profileEnteredData = "";

		try
		{
			// The age is the current year minus the selected year, so a year 30 below the current
			// one gives 30. The blank entry makes Integer.valueOf throw, leaving the age at -1 and
			// profileEnteredData empty.
			profileSelectedAge = currentYear - Integer.valueOf(ageOptions[indexOf(yearSpinner.getSelectedItem().toString(), ageOptions)]);
			profileEnteredData = String.valueOf(profileSelectedAge);
		}
		catch (NumberFormatException e)
		{
		}

		if (zipCodeField.getText().toString().equalsIgnoreCase(profile.getZipCode()) && gender.equalsIgnoreCase(userProfileGender) && profileSelectedAge == profile.getAge())
		{
			// no data changed
			shouldFallThrow = false;
		}
		else
		{
			// Any difference from the profile marks it as changed, even if the key press is later
			// swallowed.
			profile.setChanged(true);
			shouldFallThrow = true;
		}

		boolean wasInsufficientData = false;

		// A changed form with no age swallows the key: a first Back press posts message 10 with a
		// 1000 ms delay so the save-without-age dialog appears, and the method returns false
		// without calling the base handler. Otherwise the key goes to ActivityBase.
		if (profileEnteredData.length() == 0 && shouldFallThrow)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				Message msg = new Message();
				msg.what = 10;
				handler.sendMessageDelayed(msg, 1000);
			}
			wasInsufficientData = true;
		}

		if (!wasInsufficientData)
		{
			return super.onKeyDown(keyCode, event);
		}
		else
		{
			return false;
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Stops synchronization callbacks while paused; onResume adds the listener again.
		AppContext.getInstance().getSynchronizationEngine().removeListener(this);

		// When finishing, the form is validated and written to the profile, and SaveResultRunnable
		// then reports the result. runOnUiThread runs it at once, because onPause is already on
		// the UI thread.
		if (isFinishing())
		{
			String s_gender = genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[1]) ? "male" : genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[2]) ? "female"
					: "";

			String s_year = "";

			try
			{
				// Passes the age as a string, which stays blank when no year is chosen.
				s_year = String.valueOf(currentYear - Integer.valueOf(ageOptions[indexOf(yearSpinner.getSelectedItem().toString(), ageOptions)]));
			}
			catch (NumberFormatException e)
			{
			}
			SaveResult r = validateAndSave(zipCodeField.getText().toString(), s_year, s_gender);

			runOnUiThread(new SaveResultRunnable(this, r));
		}
		else
		{

			String s_gender = genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[1]) ? "male" : genderSpinner.getSelectedItem().toString().equalsIgnoreCase(genderOptions[2]) ? "female"
					: "";

			// When only pausing, the form goes to preferences. Unlike the finishing branch, this
			// stores the year of birth itself under the age key (0 when blank), which onResume
			// passes back to setupYearSpinner.
			int s_year = 0;

			try
			{
				s_year = Integer.valueOf(ageOptions[indexOf(yearSpinner.getSelectedItem().toString(), ageOptions)]);
			}
			catch (NumberFormatException e)
			{
			}

			SharedPreferences.Editor edit = getSharedPreferences(PROFILE_DATA, Context.MODE_PRIVATE).edit();
			edit.putString(SCREEN_PROFILE_FORM_GENDER, s_gender);
			edit.putInt(SCREEN_PROFILE_FORM_AGE, s_year);
			edit.putString(SCREEN_PROFILE_FORM_ZIPCODE, zipCodeField.getText().toString());
			SharedPreferencesUtils.apply(edit);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppContext.getInstance().getSynchronizationEngine().addListener(this);
		if (skipResume)
		{
			skipResume = false;
		}
		else
		{

			// Restores what the last non-finishing onPause saved. The stored "male" or "female"
			// matches the enum names ignoring case; an empty value leaves gender position 0.
			SharedPreferences pref = getSharedPreferences(PROFILE_DATA, Context.MODE_PRIVATE);
			String gender = pref.getString(SCREEN_PROFILE_FORM_GENDER, "");
			int year = pref.getInt(SCREEN_PROFILE_FORM_AGE, 0);
			String zipcode = pref.getString(SCREEN_PROFILE_FORM_ZIPCODE, "");

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, genderOptions);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			genderSpinner.setAdapter(adapter);

			if (IUserData.Gender.MALE.name().equalsIgnoreCase(gender))
			{
				genderSpinner.setSelection(1, true);
			}
			else
				if (IUserData.Gender.FEMALE.name().equalsIgnoreCase(gender))
				{
					genderSpinner.setSelection(2, true);
				}

			setupYearSpinner(String.valueOf(year));

			zipCodeField.setText(zipcode);

		}
	}

	@Override
	public void onSynchronizationFinished(int resultScope, SynchronizationError error)
	{

	}

	@Override
	public void onSynchronizationStarted(int resultScope)
	{

	}


	/** What saving the form did. */
	enum SaveResult
	{
		SAVE_SUCCESSFUL, BELLOW_13, NOT_CHANGED
	}

	/** Message 10 (the form changed but has no age): asks whether to save without one. */
	static final class ExitHandler extends Handler
	{
		private final ScreenProfile screen;

		ExitHandler(ScreenProfile screen)
		{
			this.screen = screen;
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Skips the dialog when the screen is already finishing by the time the delayed
			// message arrives.
			if (10 == msg.what && !screen.isFinishing())
			{
				screen.showDialog(100);
			}
		}
	}

	/** Save without an age: the screen leaves, and the form is saved as it leaves. */
	static final class AgeConfirmSaveListener implements DialogInterface.OnClickListener
	{
		private final ScreenProfile screen;

		AgeConfirmSaveListener(ScreenProfile screen)
		{
			this.screen = screen;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			screen.setAgeOptional(true);
			screen.finish();
		}
	}

	/** Cancel: the form stays, to choose an age. */
	static final class AgeConfirmCancelListener implements DialogInterface.OnClickListener
	{
		AgeConfirmCancelListener(ScreenProfile screen)
		{
		}

		public void onClick(DialogInterface dialog, int which)
		{
		}
	}

	/** After saving: an age under 13 is refused (and says so); a saved change goes to the account. */
	static final class SaveResultRunnable implements Runnable
	{
		private final ScreenProfile screen;
		private final SaveResult result;

		SaveResultRunnable(ScreenProfile screen, SaveResult result)
		{
			this.screen = screen;
			this.result = result;
		}

		public void run()
		{
			// Under 13 only shows a toast and leaves the changed flag set. A successful save
			// clears the flag and starts a profile synchronization if the engine has a login.
			// NOT_CHANGED does nothing.
			if (SaveResult.BELLOW_13 == result)
			{
				Toast.makeText(screen.getApplicationContext(), R.string.profile_under_13_message, Toast.LENGTH_LONG).show();
				return;
			}
			if (SaveResult.SAVE_SUCCESSFUL == result)
			{
				screen.profile.setChanged(false);
				SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
				if (engine.hasLogin())
				{
					engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_PROFILE);
				}
			}
		}
	}

	/** A touch gives the view the focus. */
	static final class FocusTouchListener implements View.OnTouchListener
	{
		private final View view;

		FocusTouchListener(ScreenProfile screen, View view)
		{
			this.view = view;
		}

		public boolean onTouch(View touched, MotionEvent event)
		{
			view.requestFocus();
			// Returns false so that, after focus is requested, the touch still reaches the view's
			// own handling.
			return false;
		}
	}
}
