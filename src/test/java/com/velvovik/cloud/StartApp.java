/*
 * Launches the app's launcher activity and records its first screen. It grants storage
 * permissions, resolves the launcher class from the package manager's launch intent, and lets the
 * main looper run for a while. It then prints every shown, non-empty text found by a recursive
 * walk of the decor view. Finally it lays the same decor view out at 720 by 1280 pixels and writes
 * it as a PNG under target.
 */
package com.velvovik.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the host's part only. It starts the stand-in servers, launches
 * the app from the manifest's launcher activity, prints the texts the first screen shows and saves
 * a screenshot of it to target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTestBase {

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.getBaseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the activity only by its class-name string, so the class is
        // loaded and cast unchecked to pass it to launch together with the original intent.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = launch(launcher, launch);
        // Ten rounds of draining the main looper with 50 ms pauses, about half a second in all,
        // give work posted from other threads time to reach the UI before the screen is read.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("screen: " + activity.getClass().getName());
        printTexts(root);
        // Measuring and laying out at a fixed exact size gives the decor view real bounds before
        // drawing; the bitmap uses the same 720 by 1280 size so nothing is clipped or left empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /**
     * Depth-first in child order; a view that is not shown ends the walk for its whole subtree,
     * since isShown is false when the view or any ancestor is not visible.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
