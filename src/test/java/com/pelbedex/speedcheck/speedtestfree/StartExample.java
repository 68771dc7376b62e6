/*
 * Runs the launcher once, as a phone starts it, and reports what shows for a person to look at; it
 * asserts nothing. It starts StubServer, prints whether a parse-server answers on port 1337, puts
 * the phone on Wi-Fi, builds MainActivity with setup() and idles the main looper. It then prints
 * every shown text of the window and of a showing dialog, and draws the decor view into
 * target/start.png. No theme is set and the preferences start empty, so the theme picker dialog
 * shows.
 */
package com.pelbedex.speedcheck.speedtestfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.torvodor.AppTest;

import speedstub.StubServer;

/**
 * The start (README, "The start"): does the host's part and no more. The stand-in server is
 * brought up, parse-server is expected up (bash parse-server/start.sh), the phone is put on Wi-Fi,
 * then the manifest's launcher MainActivity is built by Robolectric as a phone starts it, the main looper is idled,
 * the texts on the screen are printed and the screen is written to target/start.png.
 * Not part of the normal test run (the pom's surefire excludes); run it with
 * mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        StubServer.start();
        System.out.println("parse-server: " + parseServerHealth());
        // the phone is on Wi-Fi as a device reports it (Robolectric's default network has a null
        // subtype name where a device gives "")
        AppTest.connectWifi();

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted work such as fragment transactions runs here, so the printed texts and the
        // picture include it.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen texts:");
        printTexts(screen);
        // A dialog has its own window outside the activity's decor view, so it is walked
        // separately; the picture holds only the activity's window.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            System.out.println("Dialog texts:");
            printTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }

        // The bitmap takes the decor view's laid-out size, which follows the @Config qualifiers.
        // NATIVE graphics mode is what makes draw() fill real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot (" + bitmap.getWidth() + "x" + bitmap.getHeight() + "): " + png.getAbsolutePath());
    }

    private static String parseServerHealth() {
        try {
            // Any answer other than 200 is reported with its code. Any exception, such as a
            // refused connection or the 2 s connect timeout running out, is reported as not
            // reachable.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/health").openConnection();
            connection.setConnectTimeout(2000);
            return connection.getResponseCode() == 200 ? "up" : "answers " + connection.getResponseCode();
        } catch (Exception e) {
            return "not reachable (bash parse-server/start.sh)";
        }
    }

    private static void printTexts(View view) {
        // isShown() is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole; empty TextViews are skipped too.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
