/*
 * Runs the launcher screen under Robolectric with native graphics, so drawing the window produces
 * real pixels. It prints the title and each laid-out row's title and status, then saves a PNG of
 * the whole window.
 */
package com.rentabex.techwolvessongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a phone would: the launcher screen runs in Robolectric, with the playlist's
 * example.com addresses answered by a local server. Prints what the screen shows and writes a
 * screenshot to target/Podcast36017.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Running this class through JUnitCore lets the Robolectric runner set up Android. The exit
     * code is 0 only when the test passes, and any failure trace is printed first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AppHarness.start();
        try {
            Podcast36017 activity = Robolectric.buildActivity(Podcast36017.class).setup().get();
            // The services must run before reading the rows, or the screen may not show what the
            // playlist loads.
            AppHarness.runServices();
            System.out.println("Title: " + activity.getSupportActionBar().getTitle());
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out on screen, so rows that would need
            // scrolling are not printed.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + "  " + ((TextView) row.findViewById(R.id.row_status)).getText());
            }
            View screen = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view; Bitmap.createBitmap throws if the width
            // or height is 0.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/Podcast36017.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Stopping the harness in finally keeps it from staying up after an exception.
            AppHarness.stop();
        }
    }
}
