package message.os11.phone8.free;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import host.Host;
import message.os11.phone8.free.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test gets a fresh session and event bus (both are static and would
 * otherwise outlive the test's application) and the host stand-ins seeded from stubs/host/seed.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startHost() throws Exception {
        ContextSessionData.instance = null;
        ContextSessionData.init(RuntimeEnvironment.getApplication());
        Host.start();
    }

    @After
    public void stopHost() throws Exception {
        Host.stop();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper until the condition holds (the app's loaders run on real threads), at most 10 s. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
        }
    }

    /** Starts MainActivity and waits until its inbox shows rows. */
    protected static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView inbox = (RecyclerView) main.findViewById(R.id.rv_sms);
                return inbox != null && inbox.getChildCount() > 0;
            }
        });
        return main;
    }

    /** Taps the inbox toolbar's pencil and waits until the compose screen shows; returns its view. */
    protected static View openCompose(final MainActivity main) throws Exception {
        main.findViewById(R.id.imv_new_message).performClick();
        waitUntil(() -> main.newMessageFragment.isShow());
        return main.newMessageFragment.getView();
    }
}
