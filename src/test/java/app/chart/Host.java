package app.chart;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.MainActivity;

import org.robolectric.Robolectric;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Test helper: the app's MainActivity and the panes it shows. */
final class Host {
    final MainActivity activity;

    Host() {
        BillingManager.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    ChannelListFragment master() {
        return pane("master");
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T pane(String tag) {
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Posts a channel_op result as the app's screens do and returns the pane MainActivity shows. */
    <T extends Fragment> T op(String opcode, Bundle args, String pane) {
        args.putString("opcode", opcode);
        activity.getSupportFragmentManager().setFragmentResult("channel_op", args);
        idle();
        return pane(pane);
    }

    static void click(Fragment fragment, Menu menu, int itemId) {
        fragment.onOptionsItemSelected(menu.findItem(itemId));
        idle();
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
