package message.os11.phone8.free;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import host.Host;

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
}
