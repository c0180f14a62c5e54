/*
 * Checks the launcher screen under Robolectric: its six operator buttons and their captions, the
 * ad band's visibility online and offline, the screen each button opens, and the menu's about
 * dialog, share chooser, rating and social links. Each test launches a fresh Main through setup,
 * and started intents are read from the shadow's queue rather than opened.
 */
package com.telverio.mobidp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    /**
     * Index i pairs with names[i] in the first test and screens[i] in the third, so the three
     * arrays must keep the same order.
     */
    private static final int[] BUTTONS = {R.id.teletalk, R.id.gp, R.id.blink, R.id.airtel,
            R.id.robi, R.id.others};

    private Main launch() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    @Test
    public void launchShowsSixNamedOperatorButtonsAndTheAdWhenOnline() {
        Main main = launch();
        String[] names = {"Teletalk", "GP", "Banglalink", "Airtel", "Robi", "Others"};
        for (int i = 0; i < BUTTONS.length; i++) {
            View button = main.findViewById(BUTTONS[i]);
            assertTrue(button.isShown());
            // The caption is read as the second child of the button's parent, so the test depends
            // on each button sharing a container with its label.
            TextView label = (TextView) ((ViewGroup) button.getParent()).getChildAt(1);
            assertEquals(names[i], label.getText().toString());
        }
        // Robolectric reports a connected network by default, so a plain launch counts as online.
        assertEquals(View.VISIBLE, main.findViewById(R.id.MadView).getVisibility());
    }

    @Test
    public void adStaysHiddenOffline() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(View.GONE, launch().findViewById(R.id.MadView).getVisibility());
    }

    @Test
    public void eachButtonOpensItsOperatorAboveMain() {
        Main main = launch();
        Class<?>[] screens = {TeletalkActivity.class, GPActivity.class, BLinkActivity.class,
                AirtelActivity.class, RobiActivity.class, OthersActivity.class};
        for (int i = 0; i < BUTTONS.length; i++) {
            main.findViewById(BUTTONS[i]).performClick();
            // Each click's intent is taken off the queue, so the next pass reads only the next
            // button's intent; Main not finishing means it stays below the opened screen.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void aboutShowsItsDialogAndOkClosesIt() {
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("About the app", shadowOf(about).getTitle().toString());
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal the click posted, after which the dialog no longer reports
        // showing.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void shareOpensTheChooserWithTheStoreLink() {
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the actual share intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("http://play.google.com/store/apps/details?id=com.telverio.mobidp",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAndLikeOpenTheirAddresses() {
        Main main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_rating);
        Intent rate = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=com.telverio.mobidp", rate.getDataString());
        shadowOf(main).clickMenuItem(R.id.menu_like);
        Intent like = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, like.getAction());
        assertEquals("https://social.example/appmakers", like.getDataString());
    }
}
