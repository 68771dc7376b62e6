package org.torvodor;

import com.parse.Parse;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import speedstub.StubServer;

/**
 * Base of the tests that run the app: the stand-in server is up, and the app's Application has
 * initialised Parse against the parse-server on this machine (bash parse-server/start.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.start();
    }

    /** Robolectric builds a new Application for every test, and Parse may be initialised once. */
    @After
    public void resetParse() throws Exception {
        Method destroy = Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
    }
}
