/*
 * Launches the app, waits for its downloads, switches the Listen tab to its grid and prints one
 * line per cell: the sound's key, whether its right-hand icon is the lock drawable, and its
 * playing label. It then lets the main looper catch up for about a second and saves a PNG of the
 * whole window. Native graphics mode makes drawing the decor view into a bitmap render real
 * pixels.
 */
package com.zalratia.sleepsounds.relaxmelodies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.zalratia.sleepsounds.relaxmelodies.model.SleepySoundModel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would (README: mvn -B -ntp test -Dtest=Launch): the media server
 * stand-in serves the downloads, then this prints the Listen tab and writes target/screenshot.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch extends AppTestBase {
    @Test
    public void start() throws Exception {
        MainActivity activity = launchAndDownload();
        // The style button switches the Listen tab to its grid, so the adapter read below is the
        // grid's.
        activity.findViewById(R.id.btnStyle).performClick();
        GridView grid = (GridView) activity.findViewById(R.id.grImage);
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing a null convertView makes the adapter inflate a fresh cell, so what is read
            // comes only from its binding for position i.
            View cell = adapter.getView(i, null, grid);
            // Robolectric's drawable shadow records the resource a drawable was created from;
            // comparing it with R.drawable.lock tells locked from unlocked without comparing
            // pixels.
            int right = shadowOf(((ImageView) cell.findViewById(R.id.imgvRight)).getDrawable()).getCreatedFromResId();
            System.out.println(((SleepySoundModel) adapter.getItem(i)).getKey() + "\t"
                    + (right == R.drawable.lock ? "lock" : "unlock") + "\t"
                    + ((TextView) cell.findViewById(R.id.tvIsPlaying)).getText());
        }
        // Twenty passes of a 50 ms sleep followed by idle give about one second of wall time for
        // background work to post its results before the screenshot is taken.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; ARGB_8888 keeps full colour and alpha
        // for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
