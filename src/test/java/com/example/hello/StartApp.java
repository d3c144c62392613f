package com.example.hello;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.PlantationServer;

/*
 * The start command (left out of the test run): under Robolectric it starts the stand-in server,
 * launches MainActivity and makes the web page's calls, one a line, from the file -Dcalls names:
 *   ACTION [json args]   calls the action on the plugin and prints its answer
 *   WAIT seconds         lets that much of the app's time pass, so the service's sync runs
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        PlantationServer server = new PlantationServer(0);
        App.useServer(server);
        App app = new App();
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] call = line.split("\\s+", 2);
            String args = call.length > 1 ? call[1] : "[]";
            if (call[0].equals("WAIT")) {
                System.out.println("WAIT " + args + " s");
                app.waitSeconds(Long.parseLong(args));
            } else {
                System.out.println(call[0] + " -> " + app.call(call[0], args));
            }
        }
        server.stop();
    }
}
