/*
 * Starts the app for a screen test and brings it to the logged-in state, with optional steps
 * supplied by the test. The order is fixed: attach the database, run the before-launch step,
 * launch, log in, optionally wait for the login answer and run the after-login step, then wait for
 * the main tabs and for registration. If any step fails, the app is stopped before the failure is
 * passed on.
 */
package com.oblezo.android.pico;

import com.oblezo.android.pico.login.LoginManager;



/**
 * AppFixture.startLoggedIn() for the screens' tests, with steps of the test's own before the app
 * is launched (the phone's contacts, say) and after the login.
 */
final class ScreensStart {

    /**
     * A step gets the fixture and may throw any exception.
     */
    interface Step {
        void run(AppFixture app) throws Exception;
    }

    private ScreensStart() {
    }

    static AppFixture loggedIn(Step beforeLaunch) throws Exception {
        return loggedIn(beforeLaunch, null);
    }

    /** afterLogin runs once the login is answered (LoginManager holds it), before the main tabs are built. */
    static AppFixture loggedIn(Step beforeLaunch, Step afterLogin) throws Exception {
        // Uses a fixture started with its default servers.
        return loggedIn(AppFixture.start(), beforeLaunch, afterLogin);
    }

    /** The same with servers the test started itself (another registrar scenario, say). */
    static AppFixture loggedIn(AppFixture app, Step beforeLaunch, Step afterLogin) throws Exception {
        try {
            // Attaching comes before the before-launch step, so that step can already use the
            // database.
            AppFixture.attachDatabase();
            if (beforeLaunch != null) {
                beforeLaunch.run(app);
            }
            app.launch();
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            if (afterLogin != null) {
                // Waits until LoginManager holds a login answer with its cc part set, so the
                // after-login step can read it.
                app.idleUntil("the login answer", () -> LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null);
                afterLogin.run(app);
            }
            app.awaitTabs();
            app.awaitRegistered(true);
        } catch (Throwable e) {
            app.stop();
            // Exceptions pass through unchanged. Any other Throwable, an assertion failure
            // included, is wrapped in a RuntimeException.
            throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
        }
        return app;
    }
}
