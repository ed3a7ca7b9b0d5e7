/*
 * main runs session as a JUnit test and exits with 0 or 1 depending on the result, printing each
 * failure's trace first. session drives a Phone in a loop that acts on one typed line and then
 * prints the screen. Toasts and intents sent to other apps are read from the phone's lists after
 * each command, and each entry is printed once. The loop ends on quit or at the end of input.
 */
package net.zalranor.mahoor;

import android.content.Intent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric against the platform stand-in and reads typed
 * commands. Its name keeps surefire from taking it for a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Running the class through JUnitCore lets the Robolectric runner set up its Android
        // environment before session runs.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        // Robolectric's main thread and the slider's timer are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Phone phone = new Phone();
        int toastsShown = 0, intentsShown = 0;
        System.out.println("Commands: tap <id or text> | type <id or hint> <text> | back | screen | quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Seeding the loop with screen prints the first screen before any input is read.
        String line = "screen";
        do {
            // The limit of 3 keeps the typed text whole, so "type name Ann Lee" gives command[2] =
            // "Ann Lee". An empty line gives command[0] = "", which the screen case takes.
            String[] command = line.trim().split("\\s+", 3);
            try {
                switch (command[0]) {
                    // The target is the rest of the trimmed line after "tap", so labels with
                    // spaces stay whole.
                    case "tap": phone.tap(line.trim().substring(4).trim()); break;
                    case "type": phone.type(command[1], command.length > 2 ? command[2] : ""); break;
                    case "back": phone.back(); break;
                    case "screen": case "": break;
                    // Returning ends the test normally, so main exits with 0.
                    case "quit": return;
                    default: System.out.println("unknown command: " + line);
                }
            } catch (IllegalArgumentException e) {
                // An IllegalArgumentException prints only its message, and the screen is still
                // printed after it. Other exceptions end the test.
                System.out.println(e.getMessage());
            }
            System.out.print(phone.screen());
            // toastsShown is the index of the first unprinted toast. For example, with 2 already
            // printed and 3 in the list, only index 2 is printed.
            for (; toastsShown < phone.toasts.size(); toastsShown++) {
                System.out.println("toast: " + phone.toasts.get(toastsShown));
            }
            for (; intentsShown < phone.otherApps.size(); intentsShown++) {
                Intent intent = phone.otherApps.get(intentsShown);
                System.out.println("to another app: " + intent.getAction() + " " + intent.getDataString());
            }
            System.out.print("> ");
            System.out.flush();
        } while ((line = in.readLine()) != null);
    }
}
