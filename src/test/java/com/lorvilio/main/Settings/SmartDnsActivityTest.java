/*
 * Robolectric tests for SmartDnsActivity, the screen that edits the DNS pair kept through
 * Utils.readdns and Utils.savedns. Each test seeds settings through Utils, opens the screen with
 * open, acts on its fields, buttons or provider spinner, and checks the text fields, the stored
 * "primary-secondary" string and the latest toast. Robolectric gives each test a fresh
 * application, so settings saved in one test do not reach the next.
 */
package com.lorvilio.main.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvilio.main.R;
import com.lorvilio.main.Util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmartDnsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static SmartDnsActivity open() {
        SmartDnsActivity activity = Robolectric.setupActivity(SmartDnsActivity.class);
        // Runs the tasks the activity posted to the main looper during setup, so the fields are
        // filled before a test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(SmartDnsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static void save(SmartDnsActivity activity, String primary, String secondary) {
        ((EditText) activity.findViewById(R.id.dns1)).setText(primary);
        ((EditText) activity.findViewById(R.id.dns2)).setText(secondary);
        activity.findViewById(R.id.saveBtn).performClick();
    }

    @Test
    public void opensWithTheSavedPairAndChangesNothing() {
        // Seeded before open so the screen loads this pair; the last check shows that opening does
        // not rewrite it.
        Utils.savedns(context, "1.1.1.1-1.0.0.1");
        SmartDnsActivity activity = open();
        assertEquals("1.1.1.1", text(activity, R.id.dns1));
        assertEquals("1.0.0.1", text(activity, R.id.dns2));
        assertEquals("1.1.1.1-1.0.0.1", Utils.readdns(context));
    }

    @Test
    public void saveKeepsTwoValidAddresses() {
        save(open(), "9.9.9.9", "149.112.112.112");
        assertEquals("9.9.9.9-149.112.112.112", Utils.readdns(context));
        assertEquals("DNS settings saved!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveRefusesEmptyOrInvalidAddresses() {
        Utils.savedns(context, "8.8.8.8-8.8.4.4");
        SmartDnsActivity activity = open();
        // Three refusals: an empty primary, an octet above 255, and a host name in place of an
        // address; each must leave the seeded pair stored.
        String[][] cases = {{"", "1.1.1.1"}, {"300.1.1.1", "1.1.1.1"}, {"1.1.1.1", "dns.example"}};
        for (String[] pair : cases) {
            // Cleared each round so the assertion reads this save's toast and not one left from
            // the round before.
            ShadowToast.reset();
            save(activity, pair[0], pair[1]);
            assertEquals("Enter valid IP address!", ShadowToast.getTextOfLatestToast());
            assertEquals("8.8.8.8-8.8.4.4", Utils.readdns(context));
        }
    }

    @Test
    public void clearEmptiesFieldsAndSettingsLine() {
        Utils.savedns(context, "1.1.1.1-1.0.0.1");
        SmartDnsActivity activity = open();
        activity.findViewById(R.id.clrBtn).performClick();
        assertEquals("", text(activity, R.id.dns1));
        assertEquals("", text(activity, R.id.dns2));
        assertEquals("", Utils.readdns(context));
        assertEquals("DNS settings cleared!", ShadowToast.getTextOfLatestToast());

        // A new settings screen reads the now empty pair and shows OFF, linking the clear to what
        // the other screen displays.
        vpn_setting settings = Robolectric.setupActivity(vpn_setting.class);
        assertEquals("OFF", ((TextView) settings.findViewById(R.id.smartDNS)).getText().toString());
    }

    @Test
    public void providerFillsAndSavesBothFields() {
        SmartDnsActivity activity = open();
        Spinner spinner = activity.findViewById(R.id.spinner3);
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("9.9.9.9", text(activity, R.id.dns1));
        assertEquals("149.112.112.112", text(activity, R.id.dns2));
        assertEquals("9.9.9.9-149.112.112.112", Utils.readdns(context));
        // The selected item shown in the spinner's first child must be drawn in white.
        assertEquals(Color.WHITE, ((TextView) spinner.getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void backButtonClosesTheScreen() {
        SmartDnsActivity activity = open();
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
