/*
 * Stands in for Android in the tests: it collects local broadcasts and runs services whose start
 * was only recorded. The constructor registers one receiver for the named events. await then runs
 * the main looper and polls what arrived, and runNext or run build, create and start a service
 * with its Intent. Only the app's LocalBroadcastManager is reset here, so a host should be built
 * before the code under test sends anything.
 */
package con.antik.azzahirsholawat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Does Android's part for the tests: runs the services that the code started and keeps the local broadcasts. */
class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts are only added here by the receiver and taken out by await, in arrival order.
     */
    private final List<Intent> received = new ArrayList<>();

    TestHost(String prefix, String... events) {
        // LocalBroadcastManager is a static singleton tied to the application; clearing it drops
        // receivers from an earlier test.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects any Intent naming a category the filter lacks, so DEFAULT is
        // listed to accept broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String event : events) filter.addAction(prefix + event);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Runs the main looper until a broadcast of that action comes, and takes it. */
    Intent await(String action) throws InterruptedException {
        // Waits up to 10 seconds, since services may broadcast from their own worker thread.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Local broadcasts are delivered through the main looper, so it must run before
            // received can change.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(action)) {
                    // Removing inside the for-each is only safe because the method returns right
                    // after; this also keeps a later await from taking the same broadcast.
                    received.remove(intent);
                    return intent;
                }
            }
            assertTrue("no broadcast " + action, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the next started service of that class, as Android would; those started before it are passed over. */
    <T extends Service> T runNext(Class<T> type) {
        Intent intent;
        do {
            // Started services are recorded in order; each call here consumes one, so skipped
            // Intents are gone.
            intent = shadowOf(app).getNextStartedService();
            assertTrue("no " + type.getSimpleName() + " started", intent != null);
        } while (!intent.getComponent().getClassName().equals(type.getName()));
        return run(type, intent);
    }

    <T extends Service> T run(Class<T> type, Intent intent) {
        // Creates the service with the Intent, then delivers it once as start id 1 with no flags.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }
}
