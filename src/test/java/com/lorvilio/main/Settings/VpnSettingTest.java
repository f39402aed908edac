/*
 * Robolectric tests for vpn_setting, the VPN settings screen, and for AllowedVpnApps, which it
 * opens. Before open, tests seed Utils settings, engine state in App, the overlay permission
 * through ShadowSettings, or installed packages. They then click views, answer dialogs or feed
 * activity results, and check the views, the stored settings and the started intents. App's fields
 * are static and outlive a test, so stopEngine resets them after each one.
 */
package com.lorvilio.main.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvilio.main.R;
import com.lorvilio.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static vpn_setting open() {
        vpn_setting activity = Robolectric.setupActivity(vpn_setting.class);
        // Runs what setup posted to the main looper so the screen is settled before any check.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        // Idles after the click so work posted by the dialog's handler is done before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @After
    public void stopEngine() {
        App.isStart = false;
        App.connection_status = 0;
    }

    @Test
    public void backButtonClosesTheScreen() {
        vpn_setting activity = open();
        activity.findViewById(R.id.back_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void overlayAndProtocolLockFollowTheEngine() {
        vpn_setting stopped = open();
        assertEquals(View.GONE, stopped.findViewById(R.id.activeOverlay).getVisibility());
        assertTrue(stopped.findViewById(R.id.spinnerVpnProtocol).isEnabled());

        // Both flags model a running, connected engine, under which the screen must show the
        // overlay and lock the protocol spinner.
        App.isStart = true;
        App.connection_status = 1;
        vpn_setting running = open();
        assertEquals(View.VISIBLE, running.findViewById(R.id.activeOverlay).getVisibility());
        assertFalse(running.findViewById(R.id.spinnerVpnProtocol).isEnabled());
    }

    @Test
    public void protocolSpinnerShowsAndSavesTheProtocol() {
        Utils.saveVpnProtocol(context, "wireguard");
        Spinner spinner = open().findViewById(R.id.spinnerVpnProtocol);
        // The stored key wireguard shows as the label WireGuard, and showing it must not change
        // the stored value; index 0 then maps back to openvpn.
        assertEquals("WireGuard", spinner.getSelectedItem());
        assertEquals("wireguard", Utils.readVpnProtocol(context));

        spinner.setSelection(0);
        assertEquals("openvpn", Utils.readVpnProtocol(context));
    }

    @Test
    public void switchesShowAndSaveTheirSettings() {
        Utils.saveAdblocker(context, true);
        Utils.saveIpv6(context, true);
        vpn_setting activity = open();
        assertTrue(checked(activity, R.id.adbswitch));
        // switch1 is the auto-start switch, as the later reads pair it with readautoStart; with
        // nothing saved it starts off.
        assertFalse(checked(activity, R.id.switch1));
        assertTrue(checked(activity, R.id.ipv6Switch));

        // One click on each flips every switch, so each saved value must end opposite to what was
        // shown.
        for (int id : new int[] {R.id.adbswitch, R.id.switch1, R.id.ipv6Switch}) {
            activity.findViewById(id).performClick();
        }
        assertFalse(Utils.readAdblocker(context));
        assertTrue(Utils.readautoStart(context));
        assertFalse(Utils.readIpv6(context));
    }

    @Test
    public void bootStartWithPermissionTurnsAutoStartOnAndOff() {
        ShadowSettings.setCanDrawOverlays(true);
        vpn_setting activity = open();
        // With the overlay permission already granted, turning boot start on saves it and turns
        // auto-start on too; turning it off clears both and unchecks the auto-start switch.
        activity.findViewById(R.id.bootSwitch).performClick();
        assertTrue(Utils.readbootStart(context));
        assertTrue(Utils.readautoStart(context));

        activity.findViewById(R.id.bootSwitch).performClick();
        assertFalse(Utils.readbootStart(context));
        assertFalse(Utils.readautoStart(context));
        assertFalse(checked(activity, R.id.switch1));
    }

    @Test
    public void bootStartWithoutPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        vpn_setting activity = open();
        activity.findViewById(R.id.bootSwitch).performClick();
        assertEquals("Permission Needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        // The positive answer must start the system overlay permission page for a result with
        // request code 102, which receiveResult below answers.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.intent.getAction());
        assertEquals(102, started.requestCode);

        // Not granted on the system page: the switch goes off again.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(checked(activity, R.id.bootSwitch));
        assertFalse(Utils.readbootStart(context));
        assertEquals("This permission is crucial for auto start", ShadowToast.getTextOfLatestToast());

        // Granted there: boot start is saved on, and auto-start turned on.
        activity.findViewById(R.id.bootSwitch).performClick();
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        ShadowSettings.setCanDrawOverlays(true);
        // The permission is granted before the result is delivered, so the screen finds it allowed
        // when it handles the return.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertTrue(Utils.readbootStart(context));
        assertTrue(Utils.readautoStart(context));
    }

    @Test
    public void bootStartMaybeLaterTurnsItOff() {
        ShadowSettings.setCanDrawOverlays(false);
        vpn_setting activity = open();
        activity.findViewById(R.id.bootSwitch).performClick();
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(checked(activity, R.id.bootSwitch));
        assertFalse(Utils.readbootStart(context));
    }

    @Test
    public void vpnSettingsButtonOpensSystemPageOrToasts() {
        vpn_setting activity = open();
        activity.findViewById(R.id.btnvpn_seeting).performClick();
        // Robolectric resolves any intent by default, so the first click starts the system VPN
        // settings; after checkActivities(true) only intents with a matching activity resolve, and
        // the screen must fall back to a toast.
        assertEquals("android.net.vpn.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.btnvpn_seeting).performClick();
        assertEquals("Vpn setting not found on this device", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dnsLineShowsSavedPairAndOpensSmartDns() {
        ActivityController<vpn_setting> controller = Robolectric.buildActivity(vpn_setting.class).setup();
        TextView dns = controller.get().findViewById(R.id.smartDNS);
        assertEquals("OFF", dns.getText().toString());

        Utils.savedns(context, "1.1.1.1-1.0.0.1");
        // Pausing and resuming must make the screen read the pair again, so the line refreshes on
        // resume and not only on create.
        controller.pause().resume();
        assertEquals("1.1.1.1-1.0.0.1", dns.getText().toString());

        ((View) dns.getParent()).performClick();
        assertEquals(SmartDnsActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allowedAppsAreSavedAndShownChecked() {
        // Two packages are installed to give the list known rows; their positions are looked up
        // through packages because row order follows the package manager.
        for (String packageName : new String[] {"com.example.mail", "com.example.maps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(context.getPackageManager()).installPackage(info);
        }
        vpn_setting settings = open();
        ArrayList<View> row = new ArrayList<>();
        // The row is found by its shown text, not by an id.
        settings.getWindow().getDecorView().findViewsWithText(row, "Allowed apps", View.FIND_VIEWS_WITH_TEXT);
        row.get(0).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(AllowedVpnApps.class.getName(), intent.getComponent().getClassName());

        // Built from the intent the settings screen started, as the system would start it.
        AllowedVpnApps apps = Robolectric.buildActivity(AllowedVpnApps.class, intent).setup().get();
        // Clicking a row toggles its check and saves the whole checked set at once.
        shadowOf((ListView) apps.findViewById(R.id.appList)).performItemClick(apps.packages.indexOf("com.example.mail"));
        assertEquals(Collections.singleton("com.example.mail"), Utils.readAllowedApps(context));

        // A second instance reads the saved set back: mail checked, maps not.
        AllowedVpnApps again = Robolectric.buildActivity(AllowedVpnApps.class, intent).setup().get();
        ListView list = again.findViewById(R.id.appList);
        assertTrue(list.isItemChecked(again.packages.indexOf("com.example.mail")));
        assertFalse(list.isItemChecked(again.packages.indexOf("com.example.maps")));
    }
}
