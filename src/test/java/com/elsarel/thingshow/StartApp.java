/*
 * Builds a launch intent from system properties, optionally stores a channel fetched from its
 * server, starts MainActivity under Robolectric and drains the main looper so the first screens
 * exist. It then prints the action bar title, the texts of each shown pane and the visible drawer
 * items, and tries to save a PNG of the window. print and texts walk the view tree depth-first and
 * print only what is on screen.
 */
package com.elsarel.thingshow;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.channels.AppUtils;
import app.chart.ChannelDatabase;

/**
 * Starts the app with Robolectric as its host (README: "Start the app"); not one of the tests.
 * -Dqualifiers=... picks the device (e.g. w1280dp-h800dp-land for a tablet in landscape);
 * -Dextra.NAME=VALUE puts an extra in the launching intent as the launcher or a home-screen widget
 * does (e.g. -Dextra.appWidgetId=5 configures a new home-screen widget);
 * -Dchannel=ID@SERVER finds the public channel ID saved from an earlier session, read from its server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Qualifiers must be set before the activity is built, or resources would be picked for
        // the default device.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        String channel = System.getProperty("channel");
        if (channel != null) {
            // Limit 2 splits at the first @ only: 42@host:3000 gives 42 and host:3000.
            String[] idAndServer = channel.split("@", 2);
            ChannelDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .insertChannel(AppUtils.fetchChannel(idAndServer[0], idAndServer[1], null));
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        for (String name : System.getProperties().stringPropertyNames()) {
            if (!name.startsWith("extra."))
                continue;
            String value = System.getProperty(name);
            // substring(6) strips "extra."; values of digits with an optional minus become int
            // extras, so -Dextra.appWidgetId=5 arrives as int 5 for getIntExtra readers, and all
            // other values stay Strings.
            if (value.matches("-?\\d+"))
                intent.putExtra(name.substring(6), Integer.parseInt(value));
            else
                intent.putExtra(name.substring(6), value);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== Title: " + activity.actionBar.getTitle()
                + (TextUtils.isEmpty(activity.actionBar.getSubtitle()) ? "" : " / " + activity.actionBar.getSubtitle()));
        print(activity.findViewById(R.id.master_container), "master");
        print(activity.findViewById(R.id.detail_container), "detail");
        print(activity.findViewById(R.id.extra_container), "extra");
        print(activity.findViewById(R.id.ad_container), "ad");
        Menu menu = activity.navigationView.getMenu();
        System.out.println("== Drawer:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible())
                System.out.println("   " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
        }

        View root = activity.getWindow().getDecorView();
        try {
            // Any failure here, such as createBitmap throwing for a zero-sized decor view or a
            // missing target folder, is caught so the text output above still stands.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== Screenshot: target/screen.png");
        } catch (Throwable e) {
            System.out.println("== No screenshot: " + e);
        }
    }

    private static void print(View pane, String name) {
        // isShown requires the view and all its ancestors to be visible, so hidden panes print
        // nothing.
        if (!pane.isShown())
            return;
        System.out.println("== Pane " + name + ":");
        texts(pane);
    }

    private static void texts(View view) {
        if (!view.isShown())
            return;
        // Empty texts are skipped; children are walked in order, and hidden subtrees are pruned by
        // the check above.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("   " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i));
    }
}
