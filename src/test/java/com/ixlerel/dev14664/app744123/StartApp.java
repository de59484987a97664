/*
 * Runs the launcher once under native graphics so its real rendering can be captured. The host is
 * started first and stopped in finally even when a step fails. Services.reset clears shared state
 * before the activity is built. The screen is drawn from the decor view after one idle, so the
 * grid rows exist. Titles and the PNG are written before the final count check, so a wrong count
 * still leaves both behind.
 */
package com.ixlerel.dev14664.app744123;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.MediaHost;

import static org.junit.Assert.assertEquals;

/**
 * The README's start command (mvn test -Dtest=StartApp; not part of the test run): starts the
 * stand-in host, starts the launcher in Robolectric, prints the titles it lists and saves a
 * screenshot of it to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT);
        try {
            Services.reset();
            // visible() attaches and lays out the window, which gives the decor view a non-zero
            // size for the bitmap below.
            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().visible().get();
            Services.idle();
            RecyclerView grid = (RecyclerView) launcher.findViewById(R.id.launcher_grid);
            System.out.println(launcher.getTitle());
            for (int i = 0; i < grid.getChildCount(); i++) {
                TextView title = (TextView) grid.getChildAt(i).findViewById(R.id.launcher_item_title);
                System.out.println("  " + title.getText());
            }
            View screen = launcher.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so this step needs the laid-out view
            // from visible().
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
            // The grid must list exactly three entries.
            assertEquals(3, grid.getChildCount());
        } finally {
            host.stop();
        }
    }
}
