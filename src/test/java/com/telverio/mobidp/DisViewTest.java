/*
 * Drives the purchase confirmation screen under Robolectric with a hand-built intent carrying one
 * package's fields, then reads the dialog it opens. Each test taps one dialog button and checks
 * the outcome: a code ending in # leads to a call intent, the neutral button closes the screen
 * with nothing started, and a plain keyword goes out as an SMS whose sent and delivery reports
 * show toasts.
 */
package com.telverio.mobidp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DisViewTest {

    /**
     * Volume, fee and validity are fixed; only speed and code vary, and a null speed is allowed so
     * the screen's fallback text can be checked.
     */
    private static DisView buy(String speed, String code) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DisView.class)
                .putExtra("speed", speed).putExtra("data_vol", "2 GB")
                .putExtra("subs_fee", "Tk. 200").putExtra("usage_val", "30 days")
                .putExtra("subs_code", code);
        return Robolectric.buildActivity(DisView.class, intent).setup().get();
    }

    /**
     * Idles the main looper after the click so work queued by the dialog's listener, such as
     * finishing or starting an activity, has run before the caller asserts.
     */
    private static AlertDialog click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void ussdCodeAsksThenDialsTheEncodedCode() {
        DisView view = buy(null, "*500*200#");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Calling", shadowOf(dialog).getTitle().toString());
        // With a null speed the expected text shows 3.5G, and the fee extra of Tk. 200 must appear
        // as 230.0, so the message is not a plain copy of the extras.
        assertEquals("Speed Upto: 3.5G\nData Volume: 2 GB\nUsage Validity: 30 days\n"
                + "Subscription Fee: 230.0 TAKA including vat.\n"
                + "So your account has to more than 230.0 TAKA.",
                shadowOf(dialog).getMessage().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        Intent call = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The hash sign reaches the dialer percent-encoded as %23, since a raw # in a URI would
        // start a fragment and be cut from the number.
        assertEquals("tel:*500*200%23", call.getDataString());
        assertTrue(view.isFinishing());
    }

    @Test
    public void noClosesWithoutBuying() {
        DisView view = buy("1 Mbps", "*500*200#");
        click(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(view.isFinishing());
        assertNull(shadowOf(view).getNextStartedActivity());
    }

    @Test
    public void smsKeywordIsSentTo111AndItsResultsAreToasted() throws Exception {
        DisView view = buy("512 Kbps", "P1GB");
        assertEquals("Send SmS", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(view.isFinishing());
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("111", sms.getDestinationAddress());
        assertEquals("P1GB", sms.getText());
        // The shadow only records the pending intents; sending them by hand plays the network's
        // sent and delivered reports so the screen's receivers show their toasts.
        sms.getSentIntent().send(view, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS sent", ShadowToast.getTextOfLatestToast());
        sms.getDeliveryIntent().send(view, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());
    }
}
