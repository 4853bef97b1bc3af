/*
 * Starts a sipp registrar process and a CmsStandIn HTTP server on loopback and points the app's
 * strings and system properties at them. It then drives the app's screens under Robolectric the
 * way the system would. Robolectric queues each activity the app starts. follow() takes the next
 * one, either creating it or passing the intent to an open instance, and records it in screens.
 * The newest unfinished entry there is what front() and describe() treat as the shown screen. The
 * main looper advances only in idle() and idleUntil(), and every timeout reports describe() and
 * the registrar's log. Each start needs a matching stop(), which closes the app and both servers.
 * The nested Sipp class owns the sipp process and its temporary directory.
 */
package com.oblezo.android.pico;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.xmpp.contentProvider.DBBaseTable;
import com.oblezo.android.engine.xmpp.contentProvider.DBTables;
import com.oblezo.android.media.service.AudioEngineService;
import com.oblezo.android.pico.genericlogin.GenericLoginActivity;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.cmsstub.CmsStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The app as a device starts it, against this machine only: the CMS stand-in (stubs/, HTTP on a
 * free port of 127.0.0.1, users of cms/users.txt) and a sipp registrar (app/registrar.xml, a free
 * UDP port of 127.0.0.1, which the stand-in hands out as the SIP server at login). The app reads
 * the CMS address from its "cms" and "token_service" strings, set here through its own string
 * store (ResourceManager, the strings a CMS language file overrides), and its DNS server from
 * net.dns1, set to 127.0.0.1, so nothing leaves the machine.
 *
 * Use (Robolectric, the app's manifest, so PhApp is the application):
 * <pre>
 * &#64;RunWith(AppTestRunner.class)          // a sandbox (a new process) per test; hessian outside
 * public class MyTest {
 *     private AppFixture app;
 *     &#64;Before public void start() throws Exception { app = AppFixture.startLoggedIn(); }
 *     &#64;After public void stop() { app.stop(); }
 *     &#64;Test public void ...() { PicoStartTab tabs = app.tabs; ... app.idleUntil("...", () -> ...); }
 * }
 * </pre>
 * startLoggedIn() runs SplashActivity, answers its permission request, types alice's user name and
 * password into the generic login, accepts the terms and waits until PicoStartTab shows and SIP is
 * registered. Or go step by step: start(), launch(), login(user, password), awaitTabs(),
 * awaitRegistered(). The main looper only runs inside idleUntil() and follow(), as on a device
 * between frames. stop() closes the application as the user's exit does and stops both servers.
 * One app start per test method: AppTestRunner gives each method a sandbox of its own, so the
 * app's statics start fresh, as in a new process.
 * -Dapp.debug=true -Drobolectric.logging=stdout shows the app's debug log.
 */
public final class AppFixture {

    /**
     * USER and PASSWORD are what startLoggedIn() types in; SIP_USER is the SIP account that the
     * account screen is expected to show for that login.
     */
    public static final String USER = "alice";
    public static final String PASSWORD = "secret-a";
    public static final String SIP_USER = "15550001001";

    /**
     * The default wait of idleUntil, 30 seconds.
     */
    static final long TIMEOUT_MS = 30000;

    public final CmsStandIn cms;
    public final Sipp registrar;
    public final Application app;
    /** The screens started so far, the last one in front. */
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();
    /** The main tabs once awaitTabs() has seen them. */
    public PicoStartTab tabs;

    /**
     * Uses the Application Robolectric created for the test, so every shadow call below acts on
     * the same instance.
     */
    private AppFixture(CmsStandIn cms, Sipp registrar) {
        this.cms = cms;
        this.registrar = registrar;
        this.app = RuntimeEnvironment.getApplication();
    }

    /**
     * The servers and the settings pointing the app at them; the app is not launched yet.
     */
    public static AppFixture start() throws Exception {
        return start("app/registrar.xml");
    }

    public static AppFixture start(String registrarScenario) throws Exception {
        return start(registrarScenario, new String[0]);
    }

    /**
     * (Added for the call tests.) sippOptions go on the registrar's command line after the
     * others, e.g. "-m", "20" for a scenario that also takes the app's calls, each a call of sipp.
     */
    public static AppFixture start(String registrarScenario, String... sippOptions) throws Exception {
        // the DNS servers the app hands the SIP stack (NetConfig reads net.dns1/net.dns2)
        ShadowSystemProperties.override("net.dns1", "127.0.0.1");
        // net.dns2 is cleared so that the system properties supply no second DNS server.
        ShadowSystemProperties.override("net.dns2", "");
        // and the public servers MVPhoneCommands.setNet adds after them
        System.setProperty("dns.fallback", "127.0.0.1");
        if (Boolean.getBoolean("app.debug")) {
            // -Dapp.debug=true -Drobolectric.logging=stdout: the app's debug log on stdout
            com.oblezo.mvutil.Log.setLogLevel(com.oblezo.mvutil.Log.DEBUG);
        }
        // The registrar starts first because its port is passed to the CmsStandIn constructor.
        Sipp registrar = Sipp.server(registrarScenario, sippOptions);
        CmsStandIn cms;
        try {
            // The users resource is turned into a file path because readUsers takes a path.
            String users = new File(AppFixture.class.getResource("/cms/users.txt").toURI()).getPath();
            cms = new CmsStandIn(CmsStandIn.readUsers(users), "127.0.0.1", registrar.port);
            // httpUrl() is read only after this start.
            cms.start(0, 0, null, null);
        } catch (Exception e) {
            // If CmsStandIn fails to start, the sipp process is stopped before the exception is
            // rethrown, so no registrar keeps running.
            registrar.stop();
            throw e;
        }
        // Robolectric: the app's own Resources (PhApp.customResource) take the system class loader
        // for drawables named by class, as on a device, where it holds the framework; here the
        // framework classes are in the sandbox's loader
        if (PhApp.customResource != null) {
            ReflectionHelpers.setField(PhApp.customResource, "mClassLoader", AppFixture.class.getClassLoader());
        }
        // the audio engine's service (its own process on a device) is bound as the system binds
        // it; Robolectric hands a bound connection no binder of itself
        IBinder engine = Robolectric.buildService(AudioEngineService.class).create().get()
                .onBind(new Intent(RuntimeEnvironment.getApplication(), AudioEngineService.class));
        // The binder from onBind is registered for that component, so a bindService call from the
        // app receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioEngineService.class), engine);
        // the phone's mobile network as a device reports it (the title bar rates the call quality by it)
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE))
                .setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        ResourceManager strings = ResourceManager.getInstance();
        // The same CMS address is stored as both cms and token_service, and saveSto() keeps them
        // before anything is launched.
        strings.setStringValue("cms", cms.httpUrl());
        strings.setStringValue("token_service", cms.httpUrl());
        strings.saveSto();
        return new AppFixture(cms, registrar);
    }

    /**
     * The app's database provider, as the system creates it when the process starts (Robolectric only
     * creates one when its authority is used). PhApp made its tables before that, without the
     * provider's authority: as on a device, they take it now.
     */
    public static void attachDatabase() {
        // Registers DBProvider under the app's authority before the table URIs are rebuilt.
        Robolectric.setupContentProvider(DBProvider.class, "com.oblezo.android.pico.DBProvider");
        DBTables tables = DBTables.getInstance();
        // The tables are copied out and the map cleared first because the map is keyed by
        // contentUri, which changes below; updating in place would leave entries under their old
        // keys.
        List<DBBaseTable> all = new ArrayList<DBBaseTable>(tables.tableList.values());
        tables.tableList.clear();
        for (DBBaseTable table : all) {
            // setContentUri() computes the URI again now that the provider exists, and the table
            // goes back into the map under that URI.
            table.contentUri = table.setContentUri();
            tables.tableList.put(table.contentUri, table);
        }
    }

    /**
     * start(), launch(), login as alice, the main tabs, registered.
     */
    public static AppFixture startLoggedIn() throws Exception {
        // start() stays outside the try: if it throws, it has already stopped whatever it started.
        AppFixture fixture = start();
        try {
            fixture.launch();
            fixture.login(USER, PASSWORD);
            fixture.awaitTabs();
            fixture.awaitRegistered(true);
        } catch (Throwable e) {
            fixture.stop();
            throw e instanceof Exception ? (Exception) e : new RuntimeException(e);
        }
        return fixture;
    }

    /**
     * Starts the launcher (SplashActivity) as the home screen does, grants the permissions it asks
     * for, and follows it to the screen it opens.
     */
    public Activity launch() {
        // The intent is built the way a launcher builds it, so SplashActivity sees ACTION_MAIN
        // with CATEGORY_LAUNCHER.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        Activity splash = show(SplashActivity.class, intent);
        // Null when the splash asked for no permissions; in that case no result is delivered.
        String[] asked = shadowOf(splash).getLastRequestedPermission() == null ? null
                : shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        if (asked != null) {
            // The permissions are granted on the shadow first, so checks made while the result is
            // handled find them granted.
            shadowOf(app).grantPermissions(asked);
            int[] results = new int[asked.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // The result goes straight into onRequestPermissionsResult with PermissionManager's
            // request code and PERMISSION_GRANTED for every entry.
            splash.onRequestPermissionsResult(PermissionManager.REQUEST_CODE_ASK_PERMISSIONS, asked, results);
        }
        // Opens what the splash started; system intents queued in the meantime are then dropped.
        Activity next = follow();
        dropSystemScreens();
        return next;
    }

    /**
     * Types user and password into the generic login once it shows its fields and presses the
     * login button; accepts the terms when they are shown.
     */
    public void login(String user, String password) {
        // front() fails unless the generic login is the newest open screen.
        final GenericLoginActivity login = front(GenericLoginActivity.class);
        // The fields can appear later, so the looper runs until the user name field exists.
        idleUntil("the login fields", () -> login.findViewById(R.id.generic_login_username_et) != null);
        ((EditText) login.findViewById(R.id.generic_login_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.generic_login_password_et)).setText(password);
        login.findViewById(R.id.generic_login_btn).performClick();
        // The wait ends when the login screen finishes, the terms dialog shows its button, or a
        // message dialog is showing; only the terms case is acted on here.
        idleUntil("an answer to the login", () -> login.isFinishing() || login.findViewById(R.id.upcdialog_btn2) != null
                || messageShown() != null);
        if (login.findViewById(R.id.upcdialog_btn2) != null) {
            // the terms: accept
            login.findViewById(R.id.upcdialog_btn2).performClick();
        }
    }

    /**
     * The message dialog showing (not a progress dialog), or null.
     */
    public static AlertDialog messageShown() {
        // Only the latest dialog is checked, so an older message behind it is not reported.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /**
     * Waits until the app starts the main tabs and shows them.
     */
    public PicoStartTab awaitTabs() {
        // peekStarted() leaves the intent queued so that follow() can take it.
        idleUntil("the main tabs to be started", () -> peekStarted(PicoStartTab.class));
        Activity next = follow();
        // If another screen was started instead, the test fails with describe() attached.
        if (!(next instanceof PicoStartTab)) {
            fail("the app opened " + next + " instead of the main tabs; " + describe());
        }
        tabs = (PicoStartTab) next;
        return tabs;
    }

    public void awaitRegistered(final boolean registered) {
        // Polls MVPhoneCommands.isRegistered(); passing false waits for unregistration instead.
        idleUntil(registered ? "SIP registration" : "SIP unregistration", () -> MVPhoneCommands.isRegistered() == registered);
    }

    /**
     * Closes the application as the exit does (the unregister goes to the registrar), then stops
     * the registrar and the CMS stand-in.
     */
    public void stop() {
        try {
            // Only an ACTIVE app is closed through LogoutManager, and the unregistration then gets
            // at most 5 seconds.
            if (LoginManager.getAppState() == LoginManager.AppLoginState.ACTIVE) {
                com.oblezo.android.pico.logout.LogoutManager.closeApplication(true, false);
                idleUntil("SIP unregistration", () -> !MVPhoneCommands.isRegistered(), 5000);
            }
        } catch (Throwable e) {
            System.err.println("AppFixture: closing the application: " + e);
        } finally {
            // (for a runner that keeps one sandbox for several tests) the next start sets the
            // app up again; AppTestRunner gives each test a fresh sandbox instead
            PhApp.initialized = false;
            PhApp.appInit = false;
            registrar.stop();
            cms.stop();
        }
    }

    // ---- screens

    /**
     * Creates, starts and resumes a screen, as the system does for a started activity.
     */
    public <T extends Activity> T show(Class<T> type, Intent intent) {
        // setup() creates, starts, post-creates, resumes and makes the activity visible; the
        // controller is kept so follow() can send new intents to it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /**
     * Shows the screen the app started first of those not shown yet (from any activity or the
     * application context); a screen still open takes the intent through onNewIntent when the
     * intent brings it to the front (single top, reorder to front), as on a device.
     */
    public Activity follow() {
        // Idles first so that starts posted to the main looper are queued before the next intent
        // is taken.
        idle();
        dropSystemScreens();
        // getNextStartedActivity removes the intent from the queue, so each started screen is
        // followed only once.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the app started no screen; " + describe(), next);
        // With either flag, the newest unfinished screen of the same class gets the intent through
        // newIntent and is returned as it is; for example, tabs restarted with SINGLE_TOP come
        // back as the same object.
        if ((next.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) != 0) {
            for (int i = screens.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> open = screens.get(i);
                if (!open.get().isFinishing() && open.get().getClass().getName().equals(next.getComponent().getClassName())) {
                    open.newIntent(next);
                    idle();
                    return open.get();
                }
            }
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return show(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Drops the system's screens started for the app (the permission dialog) from the front of
     * the started ones; the app's own stay.
     */
    public void dropSystemScreens() {
        Intent next;
        // An intent with no component, or with a component from another package, counts as a
        // system screen. The loop stops at the first intent of the app's own package, so system
        // intents queued behind it stay in place.
        while ((next = shadowOf(app).peekNextStartedActivity()) != null
                && (next.getComponent() == null || !app.getPackageName().equals(next.getComponent().getPackageName()))) {
            shadowOf(app).getNextStartedActivity();
        }
    }

    private boolean peekStarted(Class<?> type) {
        dropSystemScreens();
        Intent next = shadowOf(app).peekNextStartedActivity();
        // Peeking leaves the intent queued.
        return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
    }

    /**
     * The newest screen, which must be of that type.
     */
    public <T extends Activity> T front(Class<T> type) {
        // Looks from the newest screen backwards and judges only the first unfinished one;
        // finished screens are passed over.
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).get();
            if (!activity.isFinishing()) {
                if (!type.isInstance(activity)) {
                    fail("in front: " + activity + ", not " + type.getSimpleName());
                }
                return type.cast(activity);
            }
        }
        // fail() throws; the return below only satisfies the declared result type.
        fail("no screen open, wanted " + type.getSimpleName());
        return null;
    }

    /** Runs what is due on the main looper. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleUntil(String what, Callable<Boolean> condition) {
        idleUntil(what, condition, TIMEOUT_MS);
    }

    /** Runs the main looper until condition holds; fails after timeoutMs. */
    public void idleUntil(String what, Callable<Boolean> condition, long timeoutMs) {
        // A wall-clock deadline. The condition is checked after each idle and before the deadline,
        // so a condition that holds at the last round still passes.
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // The failure message includes describe() and the registrar's log.
                    fail("no " + what + " within " + timeoutMs + " ms; " + describe() + registrar.log());
                }
                // 20 ms between rounds lets work on other threads, such as network replies, come
                // in.
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Chooses the filter of that title in the contacts tab's menu, as the user does, and returns
     * the list. The app drops a choice made while the list is still loading, so the user chooses
     * again until the list shows an adapter of the given type.
     */
    public ListView chooseContactFilter(int title, Class<? extends ListAdapter> shown) {
        // Each round first checks whether the list already shows an adapter of the wanted type,
        // unwrapping a HeaderViewListAdapter, and chooses the menu item again only if it does not.
        ListView list = (ListView) tabs.findViewById(R.id.contact_list_lv);
        idleUntil("the contacts filter " + tabs.getString(title), () -> {
            ListAdapter a = list.getAdapter();
            if (shown.isInstance(a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a)) {
                return true;
            }
            // A new RoboMenu is filled through onPrepareOptionsMenu in each round, so the item
            // found matches the menu as the tabs prepare it at that moment.
            RoboMenu menu = new RoboMenu(tabs);
            tabs.onPrepareOptionsMenu(menu);
            MenuItem item = menu.findMenuItem(tabs.getString(title));
            assertNotNull("no " + tabs.getString(title) + " item in the contacts menu", item);
            // The choice goes through onMenuItemSelected with FEATURE_OPTIONS_PANEL, as a tap on
            // the options menu would.
            tabs.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
            // Returning false keeps idleUntil going, so the check comes again after the looper has
            // handled the choice.
            return false;
        });
        return list;
    }

    // ---- what the screen shows

    /**
     * The screen in front as the user sees it: the activity, its title, the dialog shown, the
     * tabs with the selected one marked, and the SIP registration state of the title bar.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity activity = null;
        // Stops at the newest unfinished screen; when every screen is finished, "none" is written.
        for (int i = screens.size() - 1; i >= 0 && activity == null; i--) {
            if (!screens.get(i).get().isFinishing()) {
                activity = screens.get(i).get();
            }
        }
        sb.append("screen: ").append(activity == null ? "none" : activity.getClass().getSimpleName());
        if (activity != null) {
            CharSequence title = activity.getTitle();
            sb.append("\ntitle: ").append(title == null ? "" : title);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A dialog is included only while it is showing; its title and message are read from
            // the shadow.
            if (dialog != null && dialog.isShowing()) {
                sb.append("\ndialog: ").append(shadowOf(dialog).getTitle()).append(" - ").append(shadowOf(dialog).getMessage());
            }
            // Tabs are listed only when the screen has sliding_tabs. Each tab gives its custom
            // view's tag and texts, and the selected one is bracketed; for example, a selected tab
            // with tag T and text X prints as [T "X"].
            TabLayout tabLayout = (TabLayout) activity.findViewById(R.id.sliding_tabs);
            if (tabLayout != null) {
                sb.append("\ntabs:");
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    View custom = tab.getCustomView();
                    sb.append(tab.isSelected() ? " [" : " ");
                    sb.append(custom != null && custom.getTag() != null ? custom.getTag() : "");
                    String text = texts(custom);
                    if (text.length() > 0) {
                        sb.append(" \"").append(text).append('"');
                    }
                    sb.append(tab.isSelected() ? "]" : "");
                }
                ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
                if (pager != null) {
                    sb.append("\nselected page: ").append(pager.getCurrentItem());
                }
            }
            ImageView state = (ImageView) activity.findViewById(R.id.title_bar_client_state_iv);
            if (state != null && state.getDrawable() != null) {
                // getCreatedFromResId is not above 0 when the drawable did not come from a
                // resource, and "?" is written then.
                int res = shadowOf(state.getDrawable()).getCreatedFromResId();
                sb.append("\ntitle bar state: ").append(res > 0 ? activity.getResources().getResourceEntryName(res) : "?");
            }
            if (activity instanceof GenericLoginActivity && activity.findViewById(R.id.generic_login_username_et) != null) {
                sb.append("\nuser name field: \"")
                        .append(((EditText) activity.findViewById(R.id.generic_login_username_et)).getText()).append('"');
            }
        }
        // The app state and the registration are always appended, even when no screen is open.
        sb.append("\napp state: ").append(LoginManager.getAppState());
        sb.append("\nregistration: ").append(ConnectionManager.getConnectionRegisterState(Prefs.getPushModeCallState()))
                .append(MVPhoneCommands.isRegistered() ? " (registered)" : " (not registered)");
        return sb.toString();
    }

    private static String texts(View view) {
        // A TextView gives its whole text. A ViewGroup joins the non-empty texts of its children,
        // depth first, with single spaces. Any other view, or null, gives an empty string.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (text.length() > 0) {
                    sb.append(sb.length() > 0 ? " " : "").append(text);
                }
            }
        }
        return sb.toString();
    }

    // ---- the SIP far end

    /**
     * A sipp process (Debian's sip-tester) running one scenario on 127.0.0.1 for a single call,
     * ending by itself after 5 minutes at the latest.
     */
    public static final class Sipp {
        /**
         * Fixed path of the sipp binary, which must be installed there.
         */
        static final String SIPP = "/usr/bin/sipp";

        /**
         * The loopback UDP port that sipp listens on, chosen by start().
         */
        public final int port;
        final Process process;
        /**
         * Holds sipp's log files; stop() deletes it.
         */
        final File dir;

        private Sipp(Process process, int port, File dir) {
            this.process = process;
            this.port = port;
            this.dir = dir;
        }

        static Sipp server(String scenario, String... options) throws Exception {
            // With no remote, sipp only waits for requests on its port.
            return start(scenario, null, options);
        }

        /**
         * (Added for the call tests.) sipp sending the scenario's requests to remote
         * ("127.0.0.1:port"), e.g. a caller of the app; options go after the others.
         */
        public static Sipp client(String scenario, String remote, String... options) throws Exception {
            return start(scenario, remote, options);
        }

        private static Sipp start(String scenario, String remote, String... options) throws Exception {
            // The scenario is resolved through the class path and must exist as a file on disk.
            File sf = new File(Sipp.class.getResource("/" + scenario).toURI());
            File dir = Files.createTempDirectory("sipp").toFile();
            int port;
            // A socket on port 0 receives a free port from the system and is closed right away so
            // that sipp can bind that port.
            try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                port = s.getLocalPort();
            }
            // -m 1 ends sipp after one call, and -timeout 300s with -timeout_error turns a hung
            // scenario into an error exit. Errors and messages are written to files in dir for
            // log() to read.
            List<String> cmd = new ArrayList<String>(Arrays.asList(SIPP, "-sf", sf.getPath(), "-i", "127.0.0.1",
                    "-p", String.valueOf(port), "-m", "1", "-nostdin", "-timeout", "300s", "-timeout_error",
                    "-trace_err", "-error_file", new File(dir, "errors.log").getPath(),
                    "-trace_msg", "-message_file", new File(dir, "messages.log").getPath()));
            if (remote != null) {
                // The remote goes right after the binary, as sipp's first argument.
                cmd.add(1, remote);
            }
            cmd.addAll(Arrays.asList(options));
            // sipp's screen output and stderr both go to screen.log in dir.
            Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                    .redirectOutput(new File(dir, "screen.log")).start();
            Sipp sipp = new Sipp(p, port, dir);
            // Polls for up to 5 seconds while the process is alive; a sipp that exits early or
            // never binds is stopped and reported.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && p.isAlive()) {
                // (Added by the screens' tests.) Looks for the bound port in the kernel's table
                // instead of binding it: a probe holding the port made sipp fail to bind it
                // ("Address already in use"), most times from the second start on.
                if (udpBound(port)) {
                    return sipp;
                }
                Thread.sleep(20);
            }
            sipp.stop();
            throw new IllegalStateException("sipp did not start on port " + port);
        }

        /** (Added by the screens' tests.) Whether a UDP socket is bound to the port (Linux /proc). */
        private static boolean udpBound(int port) throws java.io.IOException {
            // The kernel tables print the local address as a hex IP, a colon and a four-digit
            // uppercase hex port; for example, port 5060 gives ":13C4 ".
            String hex = String.format(":%04X ", port);
            for (String table : new String[] {"/proc/net/udp", "/proc/net/udp6"}) {
                File f = new File(table);
                if (f.exists()) {
                    for (String line : Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII)) {
                        String[] cols = line.trim().split("\\s+");
                        // cols[1] is the local address column; the appended space matches the one
                        // at the end of hex, so the whole port after the colon must be equal, and
                        // the header line never matches.
                        if (cols.length > 1 && (cols[1] + " ").endsWith(hex)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        /** Waits for the end of the scenario; true when sipp ended it successfully. */
        public boolean passed(long timeoutMs) throws InterruptedException {
            // False when the timeout passes first; thanks to the short-circuit, exitValue is read
            // only after waitFor has returned true.
            return process.waitFor(timeoutMs, TimeUnit.MILLISECONDS) && process.exitValue() == 0;
        }

        /** What sipp received and sent, and its errors. */
        public String log() {
            StringBuilder sb = new StringBuilder();
            // Only the two trace files are read, not screen.log; a file that cannot be read
            // contributes the exception's text instead.
            for (String name : new String[] {"errors.log", "messages.log"}) {
                File f = new File(dir, name);
                if (f.exists()) {
                    try {
                        sb.append("\n--- sipp ").append(name).append('\n')
                                .append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        sb.append(e);
                    }
                }
            }
            return sb.toString();
        }

        public void stop() {
            // destroy() is followed by a wait of up to 5 seconds; an interrupt during that wait is
            // restored on the thread.
            if (process.isAlive()) {
                process.destroy();
                try {
                    process.waitFor(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // The files are deleted first because File.delete fails on a non-empty directory;
            // listFiles returns null when dir no longer exists.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
            dir.delete();
        }
    }
}
