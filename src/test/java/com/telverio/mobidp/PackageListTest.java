/*
 * Exercises the six operator list screens against the local plans server: a first open online
 * downloads a document, stores it in shared preferences under a per-screen key and lists its
 * packages, a later open lists the stored copy without a network, and with neither a dialog offers
 * settings. Update, a failed download, a document that fails to parse, a screen recreated mid-load
 * and a row's code button are covered too. Each test starts its own server and runs async tasks
 * inline, and open idles the main looper so the task's results are on screen before asserting.
 */
package com.telverio.mobidp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PackageListTest {

    /**
     * One 3G package with every field filled, so it lists as a single row unlike anything the
     * server sends.
     */
    private static final String STORED = "{\"3G\":[{\"name\":\"Stored 1 GB\",\"data_vol\":\"1 GB\","
            + "\"subs_fee\":\"Tk. 99\",\"usage_val\":\"9 days\",\"subs_code\":\"OLD\"}]}";

    private HttpServer server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        server = PlansServer.start();
        // The background task runs in place, so its rows are ready once the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Same file name and private mode the screens store into, so values put here before open
        // act as a stored document.
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", 0);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next test's server takes a new port and the screens' urls
        // are rewritten to it.
        server.stop(0);
    }

    private static void offline() {
        Context context = RuntimeEnvironment.getApplication();
        // A null active network is what the screens read as no connection.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The download already ran inline during setup; this idle runs the result posted back to
        // the main thread, so the rows are in the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Name or speed, volume, fee, validity and code, as row i shows them. */
    private static String row(Activity activity, int i) {
        ListView list = list(activity);
        // Built fresh by the adapter with no recycled view, so the row is read without being laid
        // out.
        View row = list.getAdapter().getView(i, null, list);
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] {R.id.lspeed, R.id.lname, R.id.ldata_vol, R.id.lsubs_fee,
                R.id.lusage_val, R.id.lsubs_code}) {
            TextView view = (TextView) row.findViewById(id);
            // Only visible fields are joined: rows show either a speed or a name in front, which
            // is why Teletalk rows start with a speed and GP rows with a name.
            if (view.getVisibility() == View.VISIBLE) {
                shown.append(shown.length() == 0 ? "" : " | ").append(view.getText());
            }
        }
        return shown.toString();
    }

    @Test
    public void firstOpenOnlineDownloadsStoresAndListsEachShape() throws Exception {
        TeletalkActivity teletalk = open(TeletalkActivity.class);
        // Six rows means every package of the served document is listed, and the stored text must
        // equal the served file exactly.
        assertEquals(6, list(teletalk).getAdapter().getCount());
        assertEquals("256 Kbps | Unlimited | Tk. 350 | 30 days | P256", row(teletalk, 0));
        assertEquals("512 Kbps | 1 GB | Tk. 150 | 30 days | *111*512#", row(teletalk, 1));
        assertEquals("4 Mbps | 8 GB | Tk. 700 | 30 days | *111*4#", row(teletalk, 5));
        assertEquals(PlansServer.document("teletalk.json"), preferences.getString("tt3g", null));

        GPActivity gp = open(GPActivity.class);
        assertEquals(3, list(gp).getAdapter().getCount());
        assertEquals("Internet 1 GB | 1 GB | Tk. 200 | 30 days | P1GB", row(gp, 1));
        assertEquals("Internet 2 GB | 2 GB | Tk. 350 | 30 days | *500*350#", row(gp, 2));
        assertEquals(View.VISIBLE, gp.findViewById(R.id.name).getVisibility());
        assertEquals(PlansServer.document("gp3g.json"), preferences.getString("GP3g", null));

        BLinkActivity blink = open(BLinkActivity.class);
        assertEquals(3, list(blink).getAdapter().getCount());
        assertEquals("Monthly 1 GB | 1 GB | Tk. 180 | 30 days | BL1GB", row(blink, 1));
        assertEquals(PlansServer.document("blink3g.json"), preferences.getString("BL3g", null));
        assertEquals(View.VISIBLE, blink.findViewById(R.id.tmenu).getVisibility());
        assertEquals(View.VISIBLE, blink.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void flatScreensListEveryPackageOfTheirOwnDocument() throws Exception {
        AirtelActivity airtel = open(AirtelActivity.class);
        assertEquals("Monthly 2 GB | 2 GB | Tk. 300 | 30 days | AT2GB", row(airtel, 1));
        assertEquals(PlansServer.document("airtel3g.json"), preferences.getString("AIR3G", null));
        RobiActivity robi = open(RobiActivity.class);
        assertEquals("Monthly 5 GB | 5 GB | Tk. 600 | 30 days | *8444*600#", row(robi, 2));
        assertEquals(PlansServer.document("robi3g.json"), preferences.getString("R3G", null));
        OthersActivity others = open(OthersActivity.class);
        assertEquals("Robi: Weekend 500 MB | 500 MB | Tk. 25 | 2 days | WKND", row(others, 1));
        assertEquals(PlansServer.document("others.json"), preferences.getString("OTHER3G", null));
        // A document that parses keeps the none view hidden; the parse-failure test expects it
        // visible.
        assertEquals(View.GONE, others.findViewById(R.id.none).getVisibility());
    }

    @Test
    public void laterOpenListsTheStoredDocumentWithoutTheNetwork() {
        preferences.edit().putString("R3G", STORED).commit();
        offline();
        RobiActivity robi = open(RobiActivity.class);
        // One row shows the stored document was used, since no download can run offline; the ad
        // band stays hidden without a network.
        assertEquals(1, list(robi).getAdapter().getCount());
        assertEquals("Stored 1 GB | 1 GB | Tk. 99 | 9 days | OLD", row(robi, 0));
        assertEquals(View.GONE, robi.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void offlineWithNothingStoredOffersSettingsAndCloses() {
        offline();
        String[] buttons = {"WiFi", "2G/3G", "Back"};
        // Button b maps by index: WiFi is the negative button, 2G/3G the neutral and Back the
        // positive, and Back starts nothing, hence null.
        String[] settings = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DATA_ROAMING_SETTINGS, null};
        for (int b = 0; b < buttons.length; b++) {
            // A new screen per button, since every choice finishes it.
            GPActivity gp = open(GPActivity.class);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("The Internet connection seems to be disabled, you have to enable it.",
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL,
                    AlertDialog.BUTTON_POSITIVE}[b]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(gp).getNextStartedActivity();
            assertEquals(settings[b], started == null ? null : started.getAction());
            assertTrue(gp.isFinishing());
            // With nothing stored the list is never shown, whichever button is chosen.
            assertEquals(View.GONE, list(gp).getVisibility());
        }
    }

    @Test
    public void updateOnlineReplacesTheStoredDocumentWithFreshData() throws Exception {
        preferences.edit().putString("BL3g", STORED).commit();
        BLinkActivity old = open(BLinkActivity.class);
        assertEquals("Stored 1 GB | 1 GB | Tk. 99 | 9 days | OLD", row(old, 0));
        // Update finishes this screen and starts it again with a new intent; opening that intent
        // here plays the restart.
        shadowOf(old).clickMenuItem(R.id.update);
        assertTrue(old.isFinishing());
        Intent again = shadowOf(old).getNextStartedActivity();
        BLinkActivity fresh = open(BLinkActivity.class, again);
        assertEquals(3, list(fresh).getAdapter().getCount());
        assertEquals("Daily 50 MB | 50 MB | Tk. 10 | 1 day | *5000*10#", row(fresh, 0));
        // The fresh download replaced the stored copy under the same key.
        assertEquals(PlansServer.document("blink3g.json"), preferences.getString("BL3g", null));
    }

    @Test
    public void updateOfflineKeepsTheListOnBack() {
        preferences.edit().putString("AIR3G", STORED).commit();
        offline();
        AirtelActivity airtel = open(AirtelActivity.class);
        shadowOf(airtel).clickMenuItem(R.id.update);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The Internet connection seems to be disabled, you have to enable it.",
                shadowOf(dialog).getMessage().toString());
        // With a stored copy the positive Back button only closes the dialog: the screen stays,
        // and both the preference and the rows keep the stored document.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(airtel.isFinishing());
        assertEquals(STORED, preferences.getString("AIR3G", null));
        assertEquals("Stored 1 GB | 1 GB | Tk. 99 | 9 days | OLD", row(airtel, 0));
    }

    @Test
    public void othersShowsNoneForADocumentThatFailsToParse() {
        // Valid JSON whose one package has nothing but a name, so it cannot be read as a package
        // list.
        preferences.edit().putString("OTHER3G", "{\"3G\": [{\"name\": \"cut short\"}]}").commit();
        OthersActivity others = open(OthersActivity.class);
        assertEquals(View.VISIBLE, others.findViewById(R.id.none).getVisibility());
        assertEquals(0, list(others).getAdapter().getCount());
    }

    @Test
    public void aScreenRecreatedWhileLoadingListsEachPackageOnceAndClosesTheOldDialog() {
        Class<?>[] screens = {TeletalkActivity.class, GPActivity.class, BLinkActivity.class,
                AirtelActivity.class, RobiActivity.class, OthersActivity.class};
        // Package counts of each screen's served document, in the order of screens.
        int[] packages = {6, 3, 3, 2, 3, 2};
        for (int s = 0; s < screens.length; s++) {
            // Cleared so each screen finds nothing stored and starts a download.
            preferences.edit().clear().commit();
            List<Runnable> loads = new ArrayList<>();
            // Loads are queued instead of run, so the recreate happens while the first screen's
            // download is still pending.
            ShadowPausedAsyncTask.overrideExecutor(loads::add);
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screens[s].asSubclass(Activity.class)).setup();
            Dialog updating = ShadowDialog.getLatestDialog();
            // A rotation: the old screen goes and a new one starts its own load.
            Activity rotated = controller.recreate().get();
            // The first screen's loading dialog must be closed once that screen goes.
            assertFalse(screens[s].getSimpleName(), updating.isShowing());
            // Runs both the old screen's load and the new one's; the count must still equal one
            // document's packages, so the old load adds no rows to the new list.
            for (Runnable load : loads) {
                load.run();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens[s].getSimpleName(), packages[s],
                    list(rotated).getAdapter().getCount());
        }
    }

    @Test
    public void aFailedDownloadListsNothingAndStoresNothing() throws Exception {
        // With the server gone the connection fails, so the list stays empty and no key is
        // written.
        server.stop(0);
        TeletalkActivity teletalk = open(TeletalkActivity.class);
        assertEquals(0, list(teletalk).getAdapter().getCount());
        assertNull(preferences.getString("tt3g", null));
    }

    @Test
    public void aRowsCodeButtonOpensDisViewWithThatPackage() {
        GPActivity gp = open(GPActivity.class);
        ListView list = list(gp);
        // GP's row 1 is the P1GB package; its code view is clicked on a fresh row view, and the
        // intent must carry that row's five fields under the extras DisView reads, speed included
        // although the row shows a name.
        list.getAdapter().getView(1, null, list).findViewById(R.id.lsubs_code).performClick();
        Intent buy = shadowOf(gp).getNextStartedActivity();
        assertEquals(DisView.class.getName(), buy.getComponent().getClassName());
        assertEquals("512 Kbps", buy.getStringExtra("speed"));
        assertEquals("1 GB", buy.getStringExtra("data_vol"));
        assertEquals("Tk. 200", buy.getStringExtra("subs_fee"));
        assertEquals("30 days", buy.getStringExtra("usage_val"));
        assertEquals("P1GB", buy.getStringExtra("subs_code"));
    }
}
