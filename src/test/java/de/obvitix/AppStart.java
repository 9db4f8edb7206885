/*
 * Starts BiServer on a fixed port and writes a mobile server host and that port into the app's
 * preferences. It then builds the start screen with Robolectric and walks its view tree depth
 * first, printing the text of each visible, non-empty TextView. Finally it draws the decor view
 * into a bitmap and writes it as a PNG. The server is stopped in a finally block, so the port is
 * released even when building the screen or writing the screenshot throws.
 */
package de.obvitix;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import biserver.BiServer;

import de.obvitix.cubeware.PreferenceHelper;
import de.obvitix.cubeware.StartActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start on this machine (README): the BI server stand-in on port 8080, the app's server
 * settings pointing at it, and the start screen launched under Robolectric. Prints what the screen
 * shows and saves a screenshot (build/start.sh picks Robolectric's graphics mode). Not part of the
 * test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Fixed, unlike the free port 0 that AppTest asks for, so the port is known before the server
     * starts and can be written into the settings.
     */
    private static final int PORT = 8080;

    @Test
    public void start() throws IOException {
        BiServer server = BiServer.start(PORT);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Written before the start screen is built, so the screen already finds both values in
            // the preferences while it is created.
            PreferenceHelper.setMobileServer(app, "bi-server.example");
            PreferenceHelper.setHttpPort(app, PORT);

            Activity activity = Robolectric.setupActivity(StartActivity.class);
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            printTexts(root);

            // Sized from the decor view's laid-out width and height; Bitmap.createBitmap rejects a
            // zero width or height, so this relies on setupActivity having laid the window out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // The quality of 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, because the return
        // comes before the loop over its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
