/*
 * Runs the whole app on Robolectric as a scripted walk: a local plans server is started, async
 * tasks are made to run inline, and each tap named in the taps system property is applied to
 * whatever dialog or screen is in front. Robolectric opens no activity by itself, so the class
 * keeps its own stack of activity controllers; after every step settle opens the in-app screens
 * that were asked for and destroys those that finished, and show prints the screen's texts and
 * rows, any showing dialog, toast or sent SMS. The walk stops once the stack is empty.
 */
package com.telverio.mobidp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app with Robolectric as the phone and performs the taps given in -Dtaps, comma
 * separated: a view's id name (a list row's view as NAME#ROW), a menu item's id name, a dialog
 * button's label, back, offline or online. After each step it prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Order in which a dialog's buttons are matched by label and printed.
     */
    private static final int[] DIALOG_BUTTONS = {AlertDialog.BUTTON_POSITIVE,
            AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bottom to top: the last controller is the screen in front, and an empty list means the app
     * has closed.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Number of toasts already printed, so each toast is printed once even though the latest toast
     * stays readable afterwards.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        HttpServer server = PlansServer.start();
        // Async tasks then run on the calling thread, so downloaded rows are in place once the
        // main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ConnectivityManager manager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        // Kept so that online can put back the connection active at start after offline cleared it
        // with null.
        NetworkInfo online = manager.getActiveNetworkInfo();
        try {
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            show("start");
            for (String given : System.getProperty("taps", "").split(",")) {
                String tap = given.trim();
                if (tap.isEmpty()) {
                    continue;
                }
                if (tap.equals("offline") || tap.equals("online")) {
                    network.setActiveNetworkInfo(tap.equals("online") ? online : null);
                } else {
                    tap(tap);
                }
                show(tap);
                // Once the last screen has closed there is nothing left to tap, so the remaining
                // taps are ignored.
                if (stack.isEmpty()) {
                    break;
                }
            }
        } finally {
            server.stop(0);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /**
     * The activity class comes from the intent's component; setup creates, starts and resumes it
     * before it is pushed.
     */
    private void open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        stack.add(Robolectric.buildActivity(screen, intent).setup());
    }

    /**
     * Matching order: a showing dialog's button by label, then back on that dialog, then back on
     * the top screen, then a view id, then a menu item id. For example lsubs_code#1 resolves the
     * id lsubs_code and clicks it inside row 1's view.
     */
    private void tap(String tap) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            for (int which : DIALOG_BUTTONS) {
                View button = dialog.getButton(which);
                if (button != null && button.isShown() && tap.equals(((TextView) button).getText().toString())) {
                    button.performClick();
                    return;
                }
            }
            if (tap.equals("back")) {
                dialog.onBackPressed();
                return;
            }
        }
        if (tap.equals("back")) {
            top().onBackPressed();
            return;
        }
        String[] name = tap.split("#");
        int id = app.getResources().getIdentifier(name[0], "id", app.getPackageName());
        View view = top().findViewById(id);
        if (name.length > 1) {
            ListView list = (ListView) top().findViewById(R.id.list);
            // The row view is built fresh by the adapter and is not attached to the window, which
            // is why the check below accepts row views without isShown.
            view = list.getAdapter().getView(Integer.parseInt(name[1]), null, list).findViewById(id);
        }
        if (id != 0 && view != null && (view.isShown() || name.length > 1)) {
            view.performClick();
        } else if (id == 0 || !shadowOf(top()).clickMenuItem(id)) {
            throw new IllegalArgumentException("Nothing on the screen answers to " + tap);
        }
    }

    /** Lets the phone do its part, then prints what the screen shows. */
    private void show(String step) throws Exception {
        System.out.println("== " + step);
        settle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams text = sms.getLastSentTextMessageParams();
        if (text != null) {
            System.out.println("SMS to " + text.getDestinationAddress() + ": " + text.getText());
            // Cleared so the same message is not reported again at the next step.
            sms.clearLastSentTextMessageParams();
            // The network reports the message sent, then delivered.
            text.getSentIntent().send(app, Activity.RESULT_OK, null);
            settle();
            // Printed between the two reports, since printToast reads only the latest toast and
            // the delivery toast would otherwise hide the sent one.
            printToast();
            text.getDeliveryIntent().send(app, Activity.RESULT_OK, null);
            settle();
        }
        printToast();
        if (stack.isEmpty()) {
            System.out.println("the app has closed");
            return;
        }
        System.out.println("screen: " + top().getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        collect(top().getWindow().getDecorView(), texts);
        for (String shown : texts) {
            System.out.println("  " + shown);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + String.valueOf(shadowOf(dialog).getMessage()).replace("\n", "\n  "));
            for (int which : DIALOG_BUTTONS) {
                View button = dialog.getButton(which);
                if (button != null && button.isShown()) {
                    System.out.println("  [" + ((TextView) button).getText() + "]");
                }
            }
        }
    }

    private void printToast() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Runs what is queued, starts the activities the app opens and ends those that finish. */
    private void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each started intent is taken off the queue once; intents for this app's components open
        // as new screens, while others such as a call, settings or a chooser are only printed, a
        // chooser with its wrapped intent.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null
                    && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            } else {
                Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                System.out.println("leaves the app: " + intent.toUri(0)
                        + (inner == null ? "" : " with " + inner.toUri(0)));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Walks from the top down so removing an index does not shift entries still to be checked;
        // each removed controller goes through pause, stop and destroy.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
            }
        }
        // Destroying screens may post further work, which this last idle runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds the texts that view shows, a list's rows among them, in screen order. */
    private static void collect(View view, List<String> texts) {
        // A view that is not visible hides its whole subtree, so nothing below it is collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Rows come from the adapter rather than the list's children, so every row is listed
            // even if the list has not laid it out; each row's texts are joined with " | ".
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                List<String> cells = new ArrayList<>();
                collect(list.getAdapter().getView(row, null, list), cells);
                texts.add("row " + row + ": " + String.join(" | ", cells));
            }
        } else if (view instanceof AdView) {
            // Ad views show no text, so a marker records that one is on screen.
            texts.add("[ad]");
        } else if (view instanceof TextView) {
            // Empty texts are skipped; buttons are text views, so their labels are collected too.
            if (((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
