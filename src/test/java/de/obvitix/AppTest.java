package de.obvitix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import biserver.BiServer;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.ReportButton;
import de.obvitix.cubeware.api.model.Report;
import de.obvitix.layers.GridLayer;
import de.obvitix.layers.HudLayer;
import de.obvitix.layers.ImageButton;
import de.obvitix.media.Gallery;
import de.obvitix.media.MediaSet;
import de.obvitix.media.R;
import de.obvitix.media.RenderView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the BI server stand-in, started for each test on a free
 * port of this machine that the app's settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected BiServer mServer;
    protected Application mApp;
    protected ActivityController<Gallery> mController;

    @Before
    public void startServer() throws Exception {
        mServer = BiServer.start(0);
        mApp = RuntimeEnvironment.getApplication();
        // The helper keeps the preferences of the first context it saw; each test has its own.
        setStatic(PreferenceHelper.class, "sPrefs", null);
        PreferenceHelper.setHttpPort(mApp, mServer.getPort());
    }

    @After
    public void stopServer() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    /**
     * Runs the main looper until the condition holds; the app's loader and api threads post their
     * results there.
     */
    protected static void waitFor(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the gallery with the intent the start screen gives it and waits for the startup
     * report to be loaded and shown.
     */
    protected Gallery startGallery(Intent intent) {
        mController = Robolectric.buildActivity(Gallery.class, intent).setup();
        Gallery gallery = mController.get();
        waitForReportLoaded(gallery, null);
        return gallery;
    }

    /**
     * The example reports: the gallery logged in as the preset user, with the startup report shown.
     */
    protected Gallery startExampleReports() {
        return startGallery(new Intent(mApp, Gallery.class).putExtra(Gallery.EXTRA_USERNAME,
                mApp.getString(R.string.preset_username)));
    }

    /**
     * Waits until a report other than the given one is shown with all its images loaded.
     */
    protected static Report waitForReportLoaded(Gallery gallery, Report previous) {
        final GridLayer grid = grid(gallery);
        waitFor(() -> {
            MediaSet set = grid.getFeed() != null ? grid.getFeed().getMediaSet() : null;
            return set != null && set.mReport != null && set.mReport != previous && set.getNumExpectedItems() > 0
                    && set.mNumItemsLoaded == set.getNumExpectedItems() && !(Boolean) getField(grid.getHud(), "mIsLoading")
                    && grid.imageToView(0, 0) != null;
        }, "the report to load");
        return grid.getCurrentReport();
    }

    protected static GridLayer grid(Gallery gallery) {
        return (GridLayer) getField(gallery, "mGridLayer");
    }

    protected static RenderView renderView(Gallery gallery) {
        return (RenderView) gallery.findViewById(R.id.renderView);
    }

    protected static ImageButton hudButton(Gallery gallery, String name) {
        return (ImageButton) getField(grid(gallery).getHud(), name);
    }

    /**
     * Taps a button of the HUD where it lies on the screen.
     */
    protected static void tapHud(Gallery gallery, String name) {
        ImageButton button = hudButton(gallery, name);
        tap(renderView(gallery), button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
    }

    /**
     * Taps a control drawn on the shown image, with the HUD hidden so that it lies open.
     */
    protected static void tapOnImage(Gallery gallery, ReportButton control) {
        HudLayer hud = grid(gallery).getHud();
        hud.setAlpha(0);
        PointF p = grid(gallery).imageToView(control.getPosX() + control.getWidth() / 2f,
                control.getPosY() + control.getHeight() / 2f);
        tap(renderView(gallery), p.x, p.y);
    }

    protected static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static Object getField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
