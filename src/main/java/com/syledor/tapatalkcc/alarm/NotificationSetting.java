package com.syledor.tapatalkcc.alarm;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.syledor.tapatalkcc.activity.ForumNavigationActivity;
import com.syledor.tapatalkcc.activity.R;
import com.syledor.tapatalkcc.bean.TapatalkForum;
import com.syledor.tapatalkcc.sqlhelper.FavoriateSqlHelper;

import java.util.ArrayList;

/**
 * The notification settings, built in code: notification on or off, the check rate and the
 * sound, then one check box per favourite forum with a saved account. Turning notification on or
 * off and changing the rate schedule the checks again.
 */
public class NotificationSetting extends PreferenceActivity {
	private NotificationSetting mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		setTitle(R.string.notification_setting);
		setPreferenceScreen(createPreferenceHierarchy());
	}

	private PreferenceScreen createPreferenceHierarchy() {
		PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		PreferenceCategory notificationGroup = new PreferenceCategory(this);
		notificationGroup.setTitle(R.string.notification_setting);
		root.addPreference(notificationGroup);

		// The new value is saved before setupPings reads it, since the preference itself saves it
		// only after the listener returns.
		CheckBoxPreference flag = new CheckBoxPreference(this);
		flag.setKey(NotificationAlarmService.NOTIFICATION_FLAG);
		flag.setTitle(R.string.notification_flag_title);
		flag.setDefaultValue(false);
		flag.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				settings.edit().putBoolean(preference.getKey(), (Boolean) newValue).commit();
				NotificationAlarmService.setupPings(mActivity);
				return true;
			}
		});
		notificationGroup.addPreference(flag);

		// The entries are texts and the values minutes; the summary shows the chosen text.
		final ListPreference rate = new ListPreference(this);
		rate.setKey(NotificationAlarmService.CHECK_FREQUENCY);
		rate.setDefaultValue(NotificationAlarmService.DEFAULT_CHECK_FREQUENCY);
		rate.setEntries(R.array.account_settings_check_frequency_entries_push);
		rate.setEntryValues(R.array.account_settings_check_frequency_values_push);
		rate.setTitle(R.string.notification_choices_title);
		rate.setDialogTitle(R.string.notification_choices_title);
		int chosen = rate.findIndexOfValue(settings.getString(NotificationAlarmService.CHECK_FREQUENCY,
				NotificationAlarmService.DEFAULT_CHECK_FREQUENCY));
		if (chosen >= 0) {
			rate.setSummary(rate.getEntries()[chosen]);
		}
		rate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				settings.edit().putString(preference.getKey(), newValue.toString()).commit();
				NotificationAlarmService.setupPings(mActivity);
				int index = rate.findIndexOfValue(newValue.toString());
				if (index >= 0) {
					preference.setSummary(rate.getEntries()[index]);
				}
				return true;
			}
		});
		notificationGroup.addPreference(rate);

		// The service plays the chosen sound with each notification; silent saves "".
		RingtonePreference ringtone = new RingtonePreference(this);
		ringtone.setKey(NotificationAlarmService.RINGTONE);
		ringtone.setTitle(R.string.account_settings_ringtone);
		ringtone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
		ringtone.setShowDefault(true);
		ringtone.setShowSilent(true);
		ringtone.setDefaultValue(Settings.System.DEFAULT_NOTIFICATION_URI.toString());
		notificationGroup.addPreference(ringtone);

		// One box per favourite with a saved account, showing the rule FavoriateForumAdapter shows
		// and saving the choice under the forum id, which that rule reads first.
		PreferenceCategory accountGroup = new PreferenceCategory(this);
		accountGroup.setTitle(R.string.account_setting_forum_list_dialog_title);
		root.addPreference(accountGroup);
		SharedPreferences accounts = getSharedPreferences(ForumNavigationActivity.PREFERENCE, MODE_PRIVATE);
		FavoriateSqlHelper helper = new FavoriateSqlHelper(this, getString(R.string.database_name), null,
				Integer.parseInt(getString(R.string.database_version)));
		ArrayList<TapatalkForum> favourites = helper.getFavoriate();
		for (TapatalkForum forum : favourites) {
			String user = NotificationAlarmService.getSavedUser(accounts, forum);
			if (user == null) {
				continue;
			}
			CheckBoxPreference account = new CheckBoxPreference(this);
			account.setKey(forum.getId() + "|notification");
			account.setPersistent(false);
			account.setChecked(NotificationAlarmService.isAccountChecked(settings, forum));
			account.setTitle(user + " @ " + forum.getName());
			account.setSummary(R.string.account_setting_forum_list_summary);
			account.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					settings.edit().putBoolean(preference.getKey(), (Boolean) newValue).commit();
					return true;
				}
			});
			accountGroup.addPreference(account);
		}
		return root;
	}
}
