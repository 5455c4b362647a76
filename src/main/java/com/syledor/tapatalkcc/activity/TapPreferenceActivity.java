/*
 * Builds the settings screen in code rather than from XML, grouping list, text, checkbox and
 * clickable entries into categories. It fills each summary from the stored value and keeps it
 * current through change listeners. The same default SharedPreferences keys are read by the static
 * getters, which other code calls to turn a stored string into a theme flag, signature text,
 * upload level, start tab title or page size. Each getter falls back to a fixed result when the
 * value is unset or unrecognized. Two clickable entries lead through onPreferenceClick either to a
 * confirm dialog that clears search history or to the notification settings screen.
 */
package com.syledor.tapatalkcc.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syledor.tapatalkcc.R;
import com.syledor.tapatalkcc.adapter.SearchDirectoryProvider;
import com.syledor.tapatalkcc.alarm.NotificationSetting;

public class TapPreferenceActivity extends PreferenceActivity implements
		Preference.OnPreferenceClickListener {
	private TapPreferenceActivity mActivity;
	public static final int POST_PER_PAGE_CHOICE_1 = 10;
	public static final int POST_PER_PAGE_CHOICE_2 = 20;
	public static final int POST_PER_PAGE_CHOICE_3 = 30;
	public static final int POST_PER_PAGE_CHOICE_4 = 40;
	public static final int POST_PER_PAGE_CHOICE_5 = 50;
	public static final String NOTIFICATION_CHECK_CHOICE_4 = "notification_checkrate_4";
	/**
	 * Every key is this prefix plus a suffix, stored in the default SharedPreferences; renaming a
	 * key means values saved under the old one are no longer read.
	 */
	public static final String PREFERENCE = "com.syledor.tapatalkcc.activity.prefernece";
	public static final String NOTIFICATION = PREFERENCE + ".notification";
	public static final String CLEANSEARCHHISTORY = PREFERENCE + ".cleansearchhistory";
	public static final String SIGNPREFENCE = PREFERENCE + ".signature";
	public static final String TABPREF = PREFERENCE + ".tab";
	public static final String THREADTHEME = PREFERENCE + ".threadtheme";
	public static final String UPLOADQUALITYPREF = PREFERENCE + ".uploadquality";
	public static final String POSTCOUNTPREF = PREFERENCE + ".postcount";
	public static final String SFRPREF = PREFERENCE + ".sfr";
	public static final String CUSTOMERSIGNPREFENCE = PREFERENCE + ".customersignature";
	PreferenceScreen root;
	ToggleButton sign_toggle;
	Button post_count_change;
	TextView postCountText;
	int post_count_pref;
	public static final int CLEAR_SHORTCUTS_CONFIRM_DIALOG = 1;
	public static final int POST_COUNT = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setPreferenceScreen(createPreferenceHierarchy());

	}

	private PreferenceScreen createPreferenceHierarchy() {

		root = getPreferenceManager().createPreferenceScreen(this);
		// Summaries are filled from stored values here, because a Preference does not show its
		// current value in its summary on its own.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// GENERAL CATEGORY
		PreferenceCategory generalGroup = new PreferenceCategory(mActivity);
		generalGroup.setTitle(R.string.TapPreferenceActivity_general);
		root.addPreference(generalGroup);
		
		ListPreference threadtheme = new ListPreference(this);
		// This default is also the fallback used for the summary below and in getTheme, so an
		// unset value reads as light everywhere.
		threadtheme.setDefaultValue(getString(R.string.TapPreferenceActivity_thread_theme_light));
		threadtheme.setEntries(R.array.thread_theme);
		threadtheme.setEntryValues(R.array.thread_theme);
		threadtheme.setDialogTitle(R.string.TapPreferenceActivity_thread_theme_title);
		threadtheme.setKey(THREADTHEME);
		threadtheme.setTitle(R.string.TapPreferenceActivity_thread_theme_title);
		threadtheme.setSummary(settings.getString(THREADTHEME,getString(R.string.TapPreferenceActivity_thread_theme_light)));
		// The listener runs before the new value is saved; it refreshes the summary and shows a
		// toast, and returning true lets the value be stored.
		threadtheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				Toast.makeText(mActivity, getText(R.string.Preference_Change_Message).toString(), Toast.LENGTH_LONG).show();
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		
		generalGroup.addPreference(threadtheme);
		

		ListPreference tabchoices = new ListPreference(this);
		// The latest-tab default matches what getInitialTab returns when nothing is stored.
		tabchoices.setDefaultValue(getString(R.string.TapPreferenceActivity_latest_tab));
		tabchoices.setEntries(R.array.tapatalk_tab);
		tabchoices.setEntryValues(R.array.tapatalk_tab);
		tabchoices.setDialogTitle(R.string.TapPreferenceActivity_tab_title);
		tabchoices.setKey(TABPREF);
		tabchoices.setTitle(R.string.TapPreferenceActivity_tab_title);
		tabchoices.setSummary(settings.getString(TABPREF, getString(R.string.TapPreferenceActivity_latest_tab)));
		tabchoices.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				preference.setSummary(newValue.toString());
				return true;
			}
		});
		generalGroup.addPreference(tabchoices);

		Preference search = new Preference(this);
		search.setTitle(getString(R.string.clear_shortcuts));
		search.setSummary(getString(R.string.clear_shortcuts_summary));
		// Both clickable entries route to onPreferenceClick, which tells them apart only by the
		// keys set on them.
		search.setOnPreferenceClickListener(this);
		search.setKey(CLEANSEARCHHISTORY);
		generalGroup.addPreference(search);

		Preference notificationSearch = new Preference(this);
		notificationSearch.setTitle(getString(R.string.notification_setting));
		notificationSearch.setSummary(getString(R.string.notification_summary));
		notificationSearch.setOnPreferenceClickListener(this);
		notificationSearch.setKey(NOTIFICATION);
		generalGroup.addPreference(notificationSearch);

		//SIGNATURE CATEGORY
		PreferenceCategory signGroup = new PreferenceCategory(mActivity);
		signGroup.setTitle("Signatures");
		
		ListPreference issignopen = new ListPreference(this);
		// The default signature_2 matches the fallback branch of getSingature, so unset and
		// default give the same text.
		issignopen.setDefaultValue(getString(R.string.tapatalk_singature_2));
		issignopen.setKey(SIGNPREFENCE);
		issignopen.setTitle(R.string.perfernence_sign_flag_title);
		issignopen.setDialogTitle(R.string.perfernence_sign_flag_title);
		issignopen.setSummary(getSingature(mActivity));
		// Labels come from getSingatureList with placeholders filled, while the entry values are
		// the raw tapatalk_signature strings; the raw string is what gets stored and later
		// compared by getSingature.
		issignopen.setEntries(getSingatureList());
		issignopen.setEntryValues(R.array.tapatalk_signature);
		issignopen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new value is not saved yet, so it is passed in explicitly; for the custom
				// choice getSingature returns the choice string itself because the context is this
				// activity.
				preference.setSummary(getSingature(mActivity, newValue.toString()));
				return true;
			}
		});
		
		EditTextPreference custmoersignedit = new EditTextPreference(this);
		custmoersignedit.setKey(CUSTOMERSIGNPREFENCE);
		custmoersignedit.setTitle(R.string.perfernence_sign_customer_flag_title);
		custmoersignedit.setDialogTitle(R.string.perfernence_sign_customer_flag_title);
		// Shows "" when no custom signature has been saved.
		custmoersignedit.setSummary(settings.getString(CUSTOMERSIGNPREFENCE, ""));
		custmoersignedit.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		// Thread CATEGORY
		PreferenceCategory postsGroup = new PreferenceCategory(mActivity);
		postsGroup.setTitle("Threads");
		root.addPreference(postsGroup);
		
		ListPreference postperpage = new ListPreference(this);
		postperpage.setDefaultValue(getString(R.string.post_per_page_1));
		postperpage.setEntries(R.array.post_per_page);
		postperpage.setEntryValues(R.array.post_per_page);
		postperpage.setDialogTitle(R.string.postperpage_choices_title);
		postperpage.setKey(POSTCOUNTPREF);
		postperpage.setTitle(R.string.postperpage_choices_title);
		// A stored "20" gives a summary of "20", a space, then the postperpage_summery text.
		postperpage.setSummary(settings.getString(POSTCOUNTPREF, getString(R.string.post_per_page_1)) + " "
				+ getString(R.string.postperpage_summery));
		postperpage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString() + " " + mActivity.getString(R.string.postperpage_summery));
				return true;
			}
		});
		postsGroup.addPreference(postperpage);

		// MISC CATEGORY
		PreferenceCategory miscellaneousGroup = new PreferenceCategory(mActivity);
		miscellaneousGroup.setTitle(R.string.TapPreferenceActivity_miscellaneous);
		root.addPreference(miscellaneousGroup);

		CheckBoxPreference sfrPreference = new CheckBoxPreference(this);
		sfrPreference.setKey(SFRPREF);
		sfrPreference.setTitle(R.string.TapPreferenceActivity_sfr_title);
		// False here matches the fallback in getSFR, so an unset box and an unchecked one read the
		// same.
		sfrPreference.setDefaultValue(false);
		sfrPreference.setSummary(mActivity.getResources().getString(R.string.TapPreferenceActivity_sfr_summary));
		miscellaneousGroup.addPreference(sfrPreference);

		return root;
	}
	
	public String[] getSingatureList()
	{
		// Needs at least four entries: entry 1 is formatted with the device model and app title,
		// entry 2 with the model only, and entries 0 and 3 pass through unchanged.
		String[] signTypes = mActivity.getResources().getStringArray(R.array.tapatalk_signature);
		return new String[] { signTypes[0],
				String.format(signTypes[1], Build.MODEL, getString(R.string.app_title)),
				String.format(signTypes[2], Build.MODEL), signTypes[3] };
	}

	public static boolean getSFR(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getBoolean(SFRPREF, false);
	}

	public void onDestroy() {
		super.onDestroy();
	}

	
	/**
	 * Only a stored value equal, ignoring case, to the dark theme string gives false; an unset
	 * value ("") or any other string gives true.
	 */
	public static boolean isLightTheme(Context context){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = settings.getString(THREADTHEME, "");
		if(theme.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_thread_theme_dark)))
			return false;
		else
			return true;
	}
	
	public static String getTheme(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		return settings.getString(THREADTHEME, context.getString(R.string.TapPreferenceActivity_thread_theme_light));
	}
	public static String getSingature(Context context, String checkSign) {
		String[] signTypes = context.getResources().getStringArray(R.array.tapatalk_signature);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-null checkSign replaces the stored value, which lets the change listener preview a
		// value not yet saved.
		String sign = checkSign == null ? settings.getString(SIGNPREFENCE, "") : checkSign;
		// singature_1 yields null, singature_2 the model-and-app-title text, and singature_3 the
		// model-only text. An empty or unknown value falls to the last branch and gets the same
		// text as singature_2.
		if (sign.equalsIgnoreCase(context.getResources().getString(R.string.tapatalk_singature_1)))
			return null;
		else if (sign.equalsIgnoreCase(context.getResources().getString(R.string.tapatalk_singature_2)))
			return String.format(signTypes[1], Build.MODEL, context.getString(R.string.app_title));
		else if (sign.equalsIgnoreCase(context.getResources().getString(R.string.tapatalk_singature_3)))
			return String.format(signTypes[2], Build.MODEL);
		else if (sign.equalsIgnoreCase(context.getResources().getString(R.string.tapatalk_singature_4)))
		{
			// For the custom choice the settings screen gets the choice string itself as a
			// summary, while any other context gets the text saved under CUSTOMERSIGNPREFENCE, or
			// "" if none.
			if (context instanceof TapPreferenceActivity)
				return sign;
			else 
				return settings.getString(CUSTOMERSIGNPREFENCE, "");
		}
		else
			return String.format(signTypes[1], Build.MODEL, context.getString(R.string.app_title));
	}

	public static String getSingature(Context context) {
		return getSingature(context, null);
	}
	
	public static int getUploadQuality(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// Better quality maps to 2, fast transfer to 3 and full to 1; an unset or unrecognized
		// value also gives 2.
		String choice = settings.getString(UPLOADQUALITYPREF, "");
		if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_upload_better_quality)))
			return 2;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_upload_fast_transfer)))
			return 3;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_upload_full)))
			return 1;
		else
			return 2;
	}
	
	public static String getInitialTab(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String choice = settings.getString(TABPREF, "");
		// Returns the display title of the chosen tab, e.g. a stored forum-tab string gives the
		// Forum_Title text; unset or unknown gives Topic_Title, the same as the latest tab.
		if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_latest_tab)))
			return context.getText(R.string.Topic_Title).toString();
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_forum_tab)))
			return context.getText(R.string.Forum_Title).toString();
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_favoriate_tab)))
			return context.getText(R.string.Subscribe_Title).toString();
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.TapPreferenceActivity_pm_tab)))
			return context.getText(R.string.PM_Title).toString();
		else
			return context.getText(R.string.Topic_Title).toString();
	}

	public static int getPostPerPageChoice(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		// post_per_page_1 to _5 map in order to 10 through 50, e.g. post_per_page_3 gives 30;
		// unset or unrecognized gives 10, matching the list default.
		String choice = settings.getString(POSTCOUNTPREF, "");
		if (choice.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_1)))
			return POST_PER_PAGE_CHOICE_1;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_2)))
			return POST_PER_PAGE_CHOICE_2;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_3)))
			return POST_PER_PAGE_CHOICE_3;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_4)))
			return POST_PER_PAGE_CHOICE_4;
		else if (choice.equalsIgnoreCase(context.getResources().getString(R.string.post_per_page_5)))
			return POST_PER_PAGE_CHOICE_5;
		else
			return POST_PER_PAGE_CHOICE_1;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Only the two keyed entries register this listener; returning true marks the click as
		// handled in either case.
		String key = preference.getKey();
		if (key.equals(CLEANSEARCHHISTORY)) {
			// showDialog builds the dialog through onCreateDialog on first use and reuses it
			// afterwards.
			showDialog(CLEAR_SHORTCUTS_CONFIRM_DIALOG); 
		}
		else if(key.equals(NOTIFICATION)) {
			Intent intent=new Intent(this,NotificationSetting.class);
			startActivity(intent); 
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int uDialogID) {
		Dialog uDialog = null;
		switch (uDialogID) {
		case CLEAR_SHORTCUTS_CONFIRM_DIALOG:
			uDialog = new AlertDialog
					.Builder(this)
					.setTitle(R.string.clear_shortcuts)
					.setMessage(R.string.clear_shortcuts_prompt)
					.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Clears the suggestions kept under SearchDirectoryProvider's
							// authority and mode; nothing is cleared unless the user agrees, and
							// the negative button only closes the dialog.
							SearchRecentSuggestions suggestions = new SearchRecentSuggestions(mActivity, SearchDirectoryProvider.AUTHORITY, SearchDirectoryProvider.MODE);
							suggestions.clearHistory();
						}
					})
					.setNegativeButton(R.string.disagree, null)
					.create();
			break;
		}
		// Any ID other than CLEAR_SHORTCUTS_CONFIRM_DIALOG returns null.
		return uDialog;
	}
}
