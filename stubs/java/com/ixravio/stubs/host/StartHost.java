/*
 * HOST, not product code: the README's start command. Starts the stand-in server and the app under
 * Robolectric from its manifest (application and launcher), and shows the first screen: its texts
 * are printed and it is drawn to target/start/first-screen.png.
 *   mvn -B -q test-compile surefire:test@app-runs -Dtest=StartHost
 */
package com.ixravio.stubs.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHost {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        try {
            host.launch();
            Activity first = host.settle();
            System.out.println("stand-in server: " + host.server.baseUrl());
            System.out.println("first screen: " + first.getClass().getName());
            for (String text : AppHost.texts(first)) {
                System.out.println("  " + text);
            }
            System.out.println("drawn to " + AppHost.png(first, new File("target/start/first-screen.png")).getAbsolutePath());
        } finally {
            host.stop();
        }
    }
}
