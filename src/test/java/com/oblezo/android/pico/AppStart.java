/*
 * Runs one method of AppStartTest through JUnitCore, using startsToTheRegisteredTabs when no
 * argument is given. It prints each failure's message and stack trace, then exits with a status
 * that tells a shell whether the run passed.
 */
package com.oblezo.android.pico;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Runs the app under Robolectric as a device would, from its launcher through the generic login
 * (CMS stand-in) to the main tabs registered at a sipp registrar, prints what the screen shows at
 * each step and exits (status 0 when it got there). Run it with the test class path:
 * java -cp TEST_CLASSPATH com.oblezo.android.pico.AppStart [METHOD]
 * METHOD names another start of AppStartTest, e.g. chatsThroughProsodyWithTheAccountTheCmsHandsOut
 * (the same with chat on a Prosody started for it).
 */
public class AppStart {

    public static void main(String[] args) {
        // Request.method selects a single test method by name, so only the first argument counts
        // and any further arguments are ignored.
        Result result = new JUnitCore().run(Request.method(AppStartTest.class, args.length > 0 ? args[0] : "startsToTheRegisteredTabs"));
        for (Failure failure : result.getFailures()) {
            System.out.println("FAILED: " + failure.getMessage());
            System.out.println(failure.getTrace());
        }
        // Exits explicitly so the status reaches the shell; a non-daemon thread left running by
        // the app would otherwise also keep the JVM alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
