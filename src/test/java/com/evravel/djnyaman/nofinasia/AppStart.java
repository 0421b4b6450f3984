/*
 * Walks every entry of the start screen's list under Robolectric, printing each opened screen's
 * title and numbered track titles and saving a PNG of each screen. Host does the launching and
 * opening. screenshot draws the window's decor view into a bitmap and writes it to disk. Native
 * graphics mode makes that drawing produce real pixels.
 */
package com.evravel.djnyaman.nofinasia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README): launches the app from its manifest's launcher under Robolectric,
 * opens each screen from the start screen, prints its title and tracks and writes a screenshot of
 * it to target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Activity start = host.launch();
        ListView list = (ListView) start.findViewById(android.R.id.list);
        screenshot(start, "start");
        for (int i = 0; i < list.getCount(); i++) {
            Activity screen = host.openScreen(start, i);
            System.out.println("== " + screen.getTitle());
            RecyclerView recycler = Host.rows(screen);
            // Counts only the row views the RecyclerView has laid out, so tracks beyond the
            // visible rows are not printed.
            for (int row = 0; row < recycler.getChildCount(); row++) {
                TextView title = (TextView) recycler.getChildAt(row).findViewById(R.id.row_title);
                System.out.println("  " + (row + 1) + ". " + title.getText());
            }
            screenshot(screen, screen.getClass().getSimpleName());
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        Host.rows(activity);
        View root = activity.getWindow().getDecorView();
        // Uses a fixed 480 by 800 canvas, whatever the window's size.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the folder lands under the test run's working directory.
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshots/" + name + ".png");
    }
}
