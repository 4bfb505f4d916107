package com.brimerex.installs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (`mvn -q test -Dtest=Launch`): starts the stand-in server, caches a
 * user as sign-in would, starts MainActivity, prints what the Jobs tab shows and writes a
 * screenshot to target/launch.png. Not part of the normal test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class Launch extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The user comes from -Duser and defaults to U-100.
        signIn(System.getProperty("user", "U-100"));
        startApp();
        PagerAdapter tabs = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
        for (int i = 0; i < tabs.getCount(); i++) {
            System.out.println("Tab: " + tabs.getPageTitle(i));
        }
        for (String row : rowTexts(jobList())) {
            System.out.println(row);
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap is sized to the whole window. Native graphics mode is what makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream throws if target is
        // absent.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }
}
