/*
 * Loads the app's preference screen from its XML resource and removes the split-screen option on
 * devices whose resources do not mark them as tablets.
 */
package app.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.elsarel.thingshow.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
        // The split screen option is only offered on tablets
        if (!getResources().getBoolean(R.bool.isTablet)) {
            Preference viewOption = findPreference("split_screen_view");
            PreferenceScreen screen = getPreferenceScreen();
            // The option is removed from the screen for this view only; nothing here changes any
            // value already saved for it.
            screen.removePreference(viewOption);
        }
    }
}
