package com.joanzapata.android.memorymap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The app's start on its host: scans the folder given as -Droot=... as external storage and
 * writes the window to target/screenshot.png. The normal test run leaves this class out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        File root = new File(System.getProperty("root", ".")).getAbsoluteFile();
        AppHost host = new AppHost(root, null);
        MemoryMapActivity_ activity = host.launch();
        AppHost.settle();
        File out = new File("target/screenshot.png");
        AppHost.screenshot(activity.getWindow().getDecorView(), out);
        System.out.println("Scanned " + root + ", screenshot in " + out.getAbsolutePath());
    }
}
