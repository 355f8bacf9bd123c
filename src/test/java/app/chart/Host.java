package app.chart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Test helper: hosts a fragment in a plain activity and records its "channel_op" results. */
final class Host {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final List<Bundle> results = new ArrayList<>();
    final Fragment fragment;
    Menu menu;

    Host(Fragment fragment, Bundle args) {
        this.fragment = fragment;
        activity.getSupportFragmentManager().setFragmentResultListener("channel_op", activity,
                (key, result) -> results.add(result));
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
    }

    /** The fragment's options menu, created the way the activity would. */
    Menu menu() {
        menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        return menu;
    }

    void click(int itemId) {
        fragment.onOptionsItemSelected(menu.findItem(itemId));
        idle();
    }

    String opcode() {
        return results.isEmpty() ? null : results.get(results.size() - 1).getString("opcode");
    }

    static Bundle args(String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        return args;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a background load, then runs what it posted to the main thread. */
    static void await(Future<?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        idle();
    }
}
