package com.velrefen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velrefen.stubs.CalendarEventsServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, not a test: runs the app as a phone would, with Robolectric as the host, against the
 * Calendar stand-in on the sample data. Prints the screen and saves target/screenshot.png.
 * Run: mvn -B -ntp test -Dtest=ScheduleStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class ScheduleStart {
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        try (CalendarEventsServer server = ConventionPhone.startStandIn(data.getRoot())) {
            ConventionPhone.prepare();
            MainActivity activity = ConventionPhone.firstStart();

            System.out.println("Title: " + activity.getTitle());
            for (int id : new int[]{R.id.text_fri, R.id.text_sat, R.id.text_sun, R.id.text_mon}) {
                TextView tab = (TextView) activity.findViewById(id);
                if (tab.getCurrentTextColor() == Color.WHITE) {
                    System.out.println("Selected tab: " + tab.getText());
                }
            }
            for (String row : ConventionPhone.rows(activity)) {
                System.out.println("  " + row);
            }

            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        }
    }
}
