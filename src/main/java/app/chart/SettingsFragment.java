package app.chart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.elsarel.thingshow.R;

import b.s.f;
import b.s.i;
import b.s.j;

public class SettingsFragment extends f {

    @Override
    public void I0(Bundle savedInstanceState, String rootKey) {
        // Inflates the root preferences and installs them on the manager, the way
        // setPreferencesFromResource does. The manager's e flag is true during inflation and is
        // cleared after pending edits are applied.
        j preferenceManager = Y;
        if (preferenceManager != null) {
            Context context = n();
            preferenceManager.e = true;
            i xp = new i(context, preferenceManager);
            XmlResourceParser parser = null;
            Preference inflated;
            try {
                parser = context.getResources().getXml(R.xml.root_preferences);
                inflated = xp.c(parser, null);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
            PreferenceScreen screen = (PreferenceScreen) inflated;
            Preference result = screen;
            result.r(preferenceManager);
            SharedPreferences.Editor editor = preferenceManager.d;
            if (editor != null) {
                editor.apply();
            }
            preferenceManager.e = false;
            // With a root key, that sub-screen is shown instead. Any other preference type under
            // that key throws.
            if (rootKey != null) {
                final Preference root = screen.J(rootKey);
                if (root instanceof PreferenceScreen) {
                    result = root;
                } else {
                    throw new IllegalArgumentException("Preference object with key " + rootKey
                            + " is not a PreferenceScreen");
                }
            }
            PreferenceScreen preferenceScreen = (PreferenceScreen) result;
            boolean useNewManager = true;
            if (preferenceScreen != preferenceManager.g) {
                PreferenceScreen oldScreen = preferenceManager.g;
                if (oldScreen != null) {
                    oldScreen.v();
                }
                preferenceManager.g = preferenceScreen;
            } else {
                useNewManager = false;
            }
            // A screen change flags the list for rebinding. Message 1 is posted at most once while
            // it is pending.
            if (useNewManager && preferenceScreen != null) {
                a0 = true;
                if (b0 && !d0.hasMessages(1)) {
                    d0.obtainMessage(1).sendToTarget();
                }
            }
            // The split screen option is only offered on tablets
            if (!B().getBoolean(R.bool.isTablet)) {
                // The split_screen_view preference must exist on the root screen, or viewOption is
                // null. Its key and id are saved in N before removal, and U is reposted to run
                // once.
                Preference viewOption = f("split_screen_view");
                PreferenceScreen screen1 = Y.g;
                synchronized (screen1) {
                    viewOption.I();
                    if (viewOption.I == screen1) {
                        viewOption.I = null;
                    }
                    if (screen1.P.remove(viewOption)) {
                        String key = viewOption.l;
                        if (key != null) {
                            screen1.N.put(key, viewOption.e());
                            screen1.O.removeCallbacks(screen1.U);
                            screen1.O.post(screen1.U);
                        }
                        if (screen1.S) {
                            viewOption.v();
                        }
                    }
                }
                screen1.p();
            }
        } else {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
    }
}
