/*
 * Provides a host for testing the widget editors without MainActivity. It builds a plain
 * AppCompatActivity and starts a scripted channel server. It resets the database singleton and
 * inserts the server's channel 1001. It records every channel_op fragment result and every
 * widget_changed broadcast in lists that tests read. Tests call show to attach an editor, menu to
 * obtain its options menu, and await or idle to run background and main-thread work before
 * asserting. Callers must stop server themselves.
 */
package app.chart;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import stubs.server.ChannelServer;

/**
 * Test host for the widget editors: a plain AppCompatActivity, a fresh database with channel 1001
 * of the stand-in server, the fragment results and the widget_changed broadcasts it received.
 */
class WidgetEditorHost {
    final ChannelServer server;
    /**
     * Field initialisers run before the constructor body, so the activity is set up before the
     * server starts or the database is reset.
     */
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final ChannelDatabase db;
    final ChannelData channel;
    final List<Bundle> results = new ArrayList<>();
    final List<Intent> broadcasts = new ArrayList<>();

    WidgetEditorHost() throws Exception {
        // Port 0 lets the server pick a free port. The script declares channel 1001, its name, two
        // fields and one entry giving field 1 the value 21.5 and field 2 the value 40.
        server = ChannelServer.start(0, Arrays.asList("channel 1001", "name Weather station",
                "field 1 Temperature", "field 2 Humidity", "entry 0 1=21.5 2=40"));
        // Clearing the singleton makes getInstance open a new database, so nothing is left over
        // from a previous test.
        ChannelDatabase.sInstance = null;
        db = ChannelDatabase.getInstance(RuntimeEnvironment.getApplication());
        channel = new ChannelData(0, "1001", "Weather station", "", server.url());
        db.insertChannel(channel);
        // The listener is tied to the activity's lifecycle; results are delivered on the main
        // thread, so tests idle the looper before reading results.
        activity.getSupportFragmentManager().setFragmentResultListener("channel_op", activity,
                (key, result) -> results.add(result));
        // Registered on the activity, so only broadcasts with this action, sent while the activity
        // lives, land in broadcasts.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.elsarel.thingshow.widget_changed"));
    }

    /** New-widget arguments on a channel whose server takes the connection and never answers. */
    Bundle silentChannelArgs(ServerSocket silent) {
        ChannelData quiet = new ChannelData(0, "1001", "Weather station", "", "http://127.0.0.1:" + silent.getLocalPort());
        db.insertChannel(quiet);
        Bundle args = new Bundle();
        args.putInt("channel_num", quiet.num);
        return args;
    }

    <F extends Fragment> F show(F fragment, Bundle args) {
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously; the idle that follows runs whatever its
        // creation posted to the main looper.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return fragment;
    }

    /** The options menu, which the activity (no action bar here) would otherwise build. */
    Menu menu(Fragment fragment) {
        // A PopupMenu is used only as a source of an empty Menu that the fragment can inflate its
        // items into.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    void await(Future<?> task) throws Exception {
        // Rethrows any failure of the task as an ExecutionException, and times out after 10
        // seconds instead of hanging the test; idle then runs what the task posted.
        task.get(10, TimeUnit.SECONDS);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
