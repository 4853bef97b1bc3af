package com.oblezo.android.pico;

import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.pico.login.LoginManager;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * AppFixture.startLoggedIn() for the screens' tests, with steps of the test's own before the app
 * is launched (the phone's contacts, say) and after the login.
 */
final class ScreensStart {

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
        AppFixture app = AppFixture.start();
        try {
            // the system creates the app's content provider when the process starts (Robolectric
            // only creates one when its authority is used, and the app takes it from the provider);
            // PhApp made its tables before that: as on a device they take the authority now (as
            // CallSteps and ChatTestSupport do)
            Robolectric.setupContentProvider(DBProvider.class, "com.oblezo.android.pico.DBProvider");
            DBTables tables = DBTables.getInstance();
            List<DBBaseTable> all = new ArrayList<DBBaseTable>(tables.tableList.values());
            tables.tableList.clear();
            for (DBBaseTable table : all) {
                table.contentUri = table.setContentUri();
                tables.tableList.put(table.contentUri, table);
            }
            if (beforeLaunch != null) {
                beforeLaunch.run(app);
            }
            app.launch();
            app.login(AppFixture.USER, AppFixture.PASSWORD);
            if (afterLogin != null) {
                app.idleUntil("the login answer", () -> LoginManager.getClrw() != null && LoginManager.getClrw().getCc() != null);
                afterLogin.run(app);
            }
            app.awaitTabs();
            app.awaitRegistered(true);
        } catch (Throwable e) {
            app.stop();
            throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
        }
        return app;
    }
}
