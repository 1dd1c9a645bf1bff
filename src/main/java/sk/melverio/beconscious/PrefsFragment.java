/*
 * Settings screen built on the platform PreferenceFragment from the other_preferences XML.
 * onCreate must load that XML before bindPreferences looks the preferences up. Language and style
 * changes are saved through AppSettings, set MainActivity.recreateRequested and restart
 * SettingsActivity so it is rebuilt with the new locale or theme. A language change also refreshes
 * the cached name lists. The colour entry opens ColorDialogActivity with the host activity as its
 * listener, and the notification and recommendation switches only save their value.
 */
package sk.melverio.beconscious;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Preference fragment
 */
public class PrefsFragment extends PreferenceFragment
{
	/**
	 * The host activity must implement this, because the colour click casts getActivity() to it
	 * and a host that does not implement it throws a ClassCastException there.
	 */
	public interface ColorDialogListener
	{
		void onColorsChanged();
	}

	private Preference languagePref;
	private Preference stylePref;
	private Preference colourPref;
	private Preference notificationPref;
	private Preference recommendationPref;

	private void bindPreferences()
	{
		this.languagePref = findPreference("app_language");
		String[] text = getActivity().getResources().getStringArray(R.array.language);
		List<String> values = new ArrayList<String>( Arrays.asList(getActivity().getResources().getStringArray(R.array.languagev)));
		// The language names and language codes arrays are parallel: the current code's index in
		// the codes picks the displayed name. A code missing from the array gives index -1, and
		// the lookup throws.
		this.languagePref.setSummary(text[values.indexOf(AppSettings.language)]);
		this.languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				AppSettings.setLanguage(getActivity(), (String) newValue);
				// Cached feeling, thought, activity and stimulus texts are reloaded so they appear
				// in the new language.
				FeelingsStore.getInstance(getActivity()).refresh();
				ThoughtList.getInstance(getActivity()).refresh();
				ActivityRepository.getInstance(getActivity()).refresh();
				StimuliRepository.getInstance(getActivity()).refresh();

				// DbFilterStore is reinitialised only if it already exists, so this change never
				// creates it.
				if (DbFilterStore.isCreated())
				{
					DbFilterStore.getInstance(getActivity()).initContext();
				}
				MainActivity.recreateRequested = true;
				// The settings screen is finished and started again so the new instance applies
				// the changed locale; returning true lets the preference store the value.
				getActivity().finish();
				Intent prefsIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(prefsIntent);

				return true;
			}
		});


		this.stylePref = findPreference("app_style");
		this.stylePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				AppSettings.setStyle(getActivity(), (String) newValue);
				// Style is reloaded before restarting so the new SettingsActivity picks up
				// AppSettings.themeId.
				AppSettings.reloadStyle();
				MainActivity.recreateRequested = true;
				getActivity().finish();
				Intent prefsIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(prefsIntent);

				return true;
			}
		});


		this.colourPref = findPreference("app_colour");
		this.colourPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(final Preference preferences)
			{
				MainActivity.recreateRequested = true;
				ColorDialogActivity.colorListener = (ColorDialogListener) getActivity();
				Intent defColorsIntent = new Intent(getActivity(), ColorDialogActivity.class);
				startActivity(defColorsIntent);
				// Returning false leaves the click to the preference's default handling after the
				// dialog is started.
				return false;
			}
		});


		this.notificationPref = findPreference("notification");
		this.notificationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				// The new value is cast to boolean, so this must be a two-state preference.
				AppSettings.setNotificationEnabled(getActivity(), (boolean) newValue);
				return true;
			}
		});


		this.recommendationPref = findPreference("display_pattern_recommendation");
		this.recommendationPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue)
			{
				AppSettings.setRecommendationEnabled(getActivity(), (boolean) newValue);
				return true;
			}
		});
	}


	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (context instanceof SetMethodFragment.MethodChangeListener)
		{
			ColorDialogListener methodListener = (ColorDialogListener)context;
		}
	}


	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.other_preferences);
		bindPreferences();
	}


	@Override
	public void onDetach()
	{
		super.onDetach();
	}


}
