/*
 * Checks under Robolectric that the running application is CubewareApplication and that it has set
 * up ACRA. ACRA's error reporter must be the default uncaught exception handler. The configuration
 * must use toast mode with the app's crash text, a 10000 ms socket timeout and the basic-auth
 * login "crash".
 */
package de.obvitix.cubeware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The application starts ACRA with its crash report settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CubewareApplicationTest {

    @Test
    public void acraReportsCrashesWithTheApplicationsSettings() {
        // Robolectric creates the application before the test runs, so its onCreate has already
        // run.
        assertSame(CubewareApplication.class, RuntimeEnvironment.getApplication().getClass());
        // ACRA catches the uncaught exceptions of the app
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        ACRAConfiguration config = ACRA.getConfig();
        assertEquals(ReportingInteractionMode.TOAST, config.mode());
        assertEquals(de.obvitix.media.R.string.toast_crash, config.resToastText());
        assertEquals(10000, config.socketTimeout());
        assertEquals("crash", config.formUriBasicAuthLogin());
    }
}
