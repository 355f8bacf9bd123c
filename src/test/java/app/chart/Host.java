package app.chart;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.elsarel.thingshow.MainActivity;

import org.robolectric.Robolectric;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Test helper: the app's MainActivity and the panes it shows. */
final class Host {
    final MainActivity activity;

    Host() {
        // This is a static field and outlives a test, so it is cleared before each activity is
        // built.
        BillingManager.instance = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup posted to the main thread before any test step.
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
        // Overwrites any opcode already in args. The caller's bundle is changed.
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

    /** The live worker threads of thread pools, by the default names that Executors gives them. */
    static Set<Thread> poolThreads() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Executors' default thread factory names its threads "pool-N-thread-M". Threads named
            // otherwise are not seen here.
            if (thread.getName().startsWith("pool-")) threads.add(thread);
        }
        return threads;
    }

    /** Fails unless every pool thread started since {@code before} ends once its work is done. */
    static void assertPoolThreadsEnd(Set<Thread> before) throws InterruptedException {
        for (Thread thread : poolThreads()) {
            if (before.contains(thread)) continue;
            // Allows each new thread up to 5 s to finish.
            thread.join(5000);
            assertFalse(thread.getName() + " outlives its work", thread.isAlive());
        }
    }

    /** Waits for a background load, then runs what it posted to the main thread. */
    static void await(Future<?> task) throws Exception {
        // Waits up to 20 s. A failure inside the task is rethrown here as an ExecutionException.
        task.get(20, TimeUnit.SECONDS);
        idle();
    }
}
