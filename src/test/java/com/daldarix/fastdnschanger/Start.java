/*
 * Opens MainActivity once under Robolectric and dumps what it shows. It prints the action bar
 * title, the three header texts and every list row with its address, then renders the whole window
 * to a PNG. Nothing is asserted: the output is for reading by eye. Native graphics mode, set on
 * the class, is what lets the window draw into a real bitmap.
 */
package com.daldarix.fastdnschanger;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldarix.fastdnschanger.model.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, run with `mvn test -Dtest=Start`: Robolectric, as the host, opens MainActivity as a
 * user does; this prints what the screen shows and writes target/screen.png of its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling first lets work posted during setup, such as the guide dialog and the first hint,
        // finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Action bar: " + activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.topTitle, R.id.currentDNSName, R.id.currentDNSValue}) {
            System.out.println("Header: " + ((TextView) activity.findViewById(id)).getText());
        }
        ListView listView = activity.findViewById(R.id.dns_list_view);
        for (int position = 0; position < listView.getCount(); position++) {
            Item item = (Item) listView.getItemAtPosition(position);
            System.out.println("Row " + position + ": " + item.getTitle() + "  " + item.getDescription());
        }

        // The decor view spans the action bar and the content, so the image shows the whole window
        // at its laid-out size.
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory and its target folder must already exist;
        // the PNG quality of 100 has no effect, since PNG is lossless.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
