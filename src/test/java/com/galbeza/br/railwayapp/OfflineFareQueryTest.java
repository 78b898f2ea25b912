/*
 * Robolectric tests drive the manifest's launcher screen, OfflineFareQuery, through its spinners,
 * toolbar menu, drawer and popups, and check the fare table through DatabaseHelper. Static helpers
 * seed rows, run the main looper and read the latest dialog, spinner or popup. Download tests send
 * the app's HTTP through a local port set as proxy, where FareServer serves stubs/fares.csv, and
 * run async tasks inline. Screens must be started through launch() so that closeDatabases can
 * close each OfflineFareQuery's database and clear the proxy properties after every test.
 */
package com.galbeza.br.railwayapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import fareserver.FareServer;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineFareQueryTest {
    /**
     * Every activity started through launch is recorded here so that closeDatabases can reach it
     * after the test.
     */
    private final List<Activity> launched = new ArrayList<>();

    @After
    public void closeDatabases() {
        for (Activity activity : launched) {
            // Only OfflineFareQuery holds a myDB helper, so other launched screens are skipped.
            if (activity instanceof OfflineFareQuery) {
                ((OfflineFareQuery) activity).myDB.close();
            }
        }
        // These proxy properties are JVM-wide, so leaving them set would send a later test's HTTP
        // to a server that has already stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // Starts the activity that the manifest names as launcher, as Android does.
    OfflineFareQuery launch() throws Exception {
        // The caller receives whatever class the manifest marks as launcher, so a different
        // launcher makes the cast to OfflineFareQuery fail.
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T launch(Intent intent) throws Exception {
        // The class comes from the intent's component, so intents captured with
        // getNextStartedActivity can be launched as well; an intent with no component fails here.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume until it is visible.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        launched.add(activity);
        return (T) activity;
    }

    // Each row: ID, TRAIN_NO, TRAIN_NAME, STATION_FROM, STATION_TO, CLASS, FARE, SN.
    static void store(String... rows) {
        // This opens the same database file the activity uses, so rows stored before launch fill
        // the spinners and rows stored later show up in later queries.
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        for (String row : rows) {
            // Fields are split on commas, so no name may contain one; for example "1,701,Subarna
            // Express,Dhaka,Chattogram,S_CHAIR,345,1" gives ID 1, CLASS S_CHAIR, FARE 345 and SN
            // 1, while OFF_DAY, DPT_TIME and STATUS are fixed.
            String[] f = row.split(",");
            db.insertData(Integer.valueOf(f[0]), f[1], f[2], f[3], f[4], "Friday", "07:00", f[5], Integer.valueOf(f[6]), "1", Integer.valueOf(f[7]));
        }
        db.close();
    }

    static void idle() {
        // Runs the work posted to the main thread, such as the selection callbacks that refill the
        // next spinner.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    static void select(Spinner spinner, String item) {
        // The item must be present in the spinner, since its position is looked up by text.
        spinner.setSelection(items(spinner).indexOf(item));
        idle();
    }

    static long rows(OfflineFareQuery activity) {
        return DatabaseUtils.queryNumEntries(activity.myDB.getReadableDatabase(), DatabaseHelper.TABLE_NAME);
    }

    @Test
    public void startShowsTheFareQueryScreen() throws Exception {
        store("1,701,Subarna Express,Dhaka,Chattogram,S_CHAIR,345,1");
        OfflineFareQuery activity = launch();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.Download_Update) != null);
        assertTrue(items(activity.spinnerStnFrom).get(0).startsWith("--"));
        assertEquals("Dhaka", items(activity.spinnerStnFrom).get(1));
        assertTrue(activity.spinnerStnTo.isShown() && activity.spinnerTrainList.isShown());
    }

    @Test
    public void refreshStartsTheScreenAgain() throws Exception {
        OfflineFareQuery activity = launch();
        activity.findViewById(R.id.btn_refresh).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(OfflineFareQuery.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showFareListsTheClassesOfTheChosenTrain() throws Exception {
        // Dhaka has two destinations and two trains to Chattogram, train 701 has two classes, and
        // the 702 row runs the other way, so it must not appear in Dhaka's lists.
        store("1,701,Subarna Express,Dhaka,Chattogram,S_CHAIR,345,1",
                "2,701,Subarna Express,Dhaka,Chattogram,SNIGDHA,656,2",
                "3,703,Mohanagar Godhuli,Dhaka,Chattogram,S_CHAIR,340,1",
                "4,709,Parabat Express,Dhaka,Sylhet,S_CHAIR,320,1",
                "5,702,Subarna Express,Chattogram,Dhaka,S_CHAIR,345,1");
        OfflineFareQuery activity = launch();
        activity.btn_show_fare.performClick();
        // Each missing choice has its own toast, checked here in the order the spinners are
        // filled.
        assertEquals("Please select station from", ShadowToast.getTextOfLatestToast());

        select(activity.spinnerStnFrom, "Dhaka");
        // Destinations follow the prompt in alphabetical order, and the Chattogram-to-Dhaka row
        // adds nothing here.
        assertEquals(List.of("Chattogram", "Sylhet"), items(activity.spinnerStnTo).subList(1, 3));
        activity.btn_show_fare.performClick();
        assertEquals("Please select station to", ShadowToast.getTextOfLatestToast());

        select(activity.spinnerStnTo, "Chattogram");
        // The train list has no prompt, because getFareTrain passes none, so 701 is selected at
        // once and Show Fare uses it.
        assertEquals(List.of("701-Subarna Express", "703-Mohanagar Godhuli"), items(activity.spinnerTrainList));
        activity.btn_show_fare.performClick();
        assertEquals("701-Subarna Express", dialogText(R.id.alertTitle));
        // Classes are ordered by SN, so S_CHAIR (SN 1) comes before SNIGDHA (SN 2), one per line.
        assertEquals("S_CHAIR: 345\nSNIGDHA: 656", dialogText(android.R.id.message));
    }

    @Test
    public void viewAllDataListsEveryRow() throws Exception {
        OfflineFareQuery activity = launch();
        shadowOf(activity).clickMenuItem(R.id.btn_view_all_data);
        assertEquals("No Data Found.", dialogText(android.R.id.message));

        store("7,701,Subarna Express,Dhaka,Chattogram,S_CHAIR,345,1");
        shadowOf(activity).clickMenuItem(R.id.btn_view_all_data);
        // Each column appears as NAME:value on its own line, in table order, with a newline after
        // the last.
        assertEquals("ID:7\nTRAIN_NO:701\nTRAIN_NAME:Subarna Express\nSTATION_FROM:Dhaka\nSTATION_TO:Chattogram\n"
                + "OFF_DAY:Friday\nDPT_TIME:07:00\nCLASS:S_CHAIR\nFARE:345\nSTATUS:1\nSN:1\n", dialogText(android.R.id.message));
    }

    @Test
    public void clearDataDeletesEveryRow() throws Exception {
        store("1,701,Subarna Express,Dhaka,Chattogram,S_CHAIR,345,1", "2,709,Parabat Express,Dhaka,Sylhet,S_CHAIR,320,1");
        OfflineFareQuery activity = launch();
        shadowOf(activity).clickMenuItem(R.id.Clear_Data);
        assertEquals("All Data Deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(activity));

        // With the table already empty nothing is deleted, and the menu then gives the other
        // message.
        shadowOf(activity).clickMenuItem(R.id.Clear_Data);
        assertEquals("Data Not Deleted.", ShadowToast.getTextOfLatestToast());
    }

    void download(OfflineFareQuery activity, int proxyPort) {
        // The app's plain HTTP request goes to this local port as its proxy, so the fare server
        // listening there answers it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxyPort));
        // AsyncTasks run on the calling thread, so the download ends within the click and idle()
        // then runs the UI updates it posted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(activity).clickMenuItem(R.id.Download_Update);
        idle();
    }

    @Test
    public void downloadUpdateStoresEveryRowOnceAndReloads() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the server address.
        HttpServer server = FareServer.start(0, Path.of("stubs/fares.csv"));
        try {
            OfflineFareQuery activity = launch();
            download(activity, server.getAddress().getPort());
            // A second download must leave six rows, because rows return under the same IDs and
            // insertData replaces on conflict.
            download(activity, server.getAddress().getPort());
            assertEquals(6, rows(activity));
            assertNull(ShadowToast.getTextOfLatestToast());

            assertEquals("Installation completed.", dialogText(R.id.alertTitle));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertTrue(activity.isFinishing());
            OfflineFareQuery reloaded = launch(shadowOf(activity).getNextStartedActivity());
            assertEquals(List.of("Chattogram", "Dhaka"), items(reloaded.spinnerStnFrom).subList(1, 3));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedDownloadEndsQuietly() throws Exception {
        int closedPort;
        // The socket is closed on leaving the try block, so nothing listens on the port it chose.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        OfflineFareQuery activity = launch();
        download(activity, closedPort);

        // After a failed download, the progress dialog is still the latest one and no row has been
        // stored.
        assertEquals("Please Wait.", dialogText(R.id.alertTitle));
        assertEquals(0, rows(activity));
    }

    static MenuItem pick(OfflineFareQuery activity, int id) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once; closing it after the item is
        // chosen does animate.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(id, 0);
        settle(drawer);
        return navigation.getMenu().findItem(id);
    }

    // Robolectric draws no frames: run the drawer's scrolling as frames would.
    static void settle(DrawerLayout drawer) {
        // Sixty frames of 16 ms advance the clock by 960 ms, and computeScroll after each one
        // moves the drawer's scroller as a drawn frame would.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        OfflineFareQuery activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Two parallel arrays: item i must start screens[i], and the offline fare item starts a
        // fresh instance of this same screen.
        int[] items = {R.id.nav_home, R.id.nav_ticket_availability, R.id.nav_train_schedule, R.id.nav_fare_query,
                R.id.nav_fare_query_offl, R.id.nav_visit_website};
        Class<?>[] screens = {MainActivity.class, TicketAvailability.class, TrainSchedule.class, FairQuery.class,
                OfflineFareQuery.class, Others_view.class};
        for (int i = 0; i < items.length; i++) {
            MenuItem item = pick(activity, items[i]);
            assertFalse(drawer.isDrawerOpen(GravityCompat.START));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Started screens are launched through launch() so they are recorded as well.
            Activity screen = launch(started);
            if (screen instanceof Others_view) {
                // The website item passes the "title" and "cUrl" extras that Others_view reads.
                assertEquals("Railway Website", screen.getTitle());
                // Others_view sets its WebView as the whole content view, so it is the first child
                // of the content frame.
                WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                assertEquals("http://www.railway.gov.bd", shadowOf(page).getLastLoadedUrl());
            } else {
                assertEquals(item.getTitle(), screen.getTitle());
            }
        }
    }

    @Test
    public void backClosesAnOpenDrawerFirst() throws Exception {
        OfflineFareQuery activity = launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        // With the drawer open, Back must close the drawer and leave the activity running.
        activity.onBackPressed();
        settle(drawer);

        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    static PopupWindow popup() {
        // Returns the most recent popup shown anywhere in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void purchaseTicketOffersTheSiteAndTheDialer() throws Exception {
        OfflineFareQuery activity = launch();
        pick(activity, R.id.nev_purchase_ticket);
        View content = popup().getContentView();

        content.findViewById(R.id.btn_onlineTicket).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://tickets.example", browser.getDataString());
        content.findViewById(R.id.btn_tic_gp).performClick();
        Intent dialer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dialer.getAction());
        // ACTION_DIAL only opens the dialer with the code filled in; it places no call.
        assertEquals("tel:*131%23", dialer.getDataString());

        content.findViewById(R.id.btn_close_dialog).performClick();
        assertFalse(popup().isShowing());
    }

    @Test
    public void aboutShowsAPopupThatCloses() throws Exception {
        OfflineFareQuery activity = launch();
        pick(activity, R.id.nev_about);
        assertTrue(popup().isShowing());
        // The about popup's content view is the about_app layout itself.
        assertEquals(R.id.about_app, popup().getContentView().getId());

        popup().getContentView().findViewById(R.id.btn_close_dialog).performClick();
        assertFalse(popup().isShowing());
    }
}
