/*
 * Settings screen for the VPN. It holds a protocol spinner and switches for the ad blocker, IPv6,
 * auto-start and start on boot, each saved through Utils when it changes. It also shows the saved
 * DNS value and opens the DNS, allowed-apps and system VPN settings screens. On API 23 and later,
 * turning on boot start needs the overlay permission. The switch shows a dialog that opens the
 * system page, and onActivityResult handles request code 102 by checking the permission again.
 * Turning boot start on or off also sets the auto-start switch, whose own listener saves it.
 * onResume refreshes the DNS label after a return from the DNS screen.
 */
package com.lorvilio.main.Settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.lorvilio.main.R;
import com.lorvilio.main.Util.Utils;

import de.blinkt.openvpn.core.App;

import java.util.HashMap;
import java.util.Map;

public class vpn_setting extends AppCompatActivity {

    ImageView back_btn;
    Button btn_seeting;
    SwitchCompat autoStartSwitch, bootSwitch, adBlocker, ipv6;
    TextView dnstxt, overlay;

    Spinner vpnProtocolSpinner;
    /**
     * False until the first selection callback has restored the saved protocol; after that each
     * selection is stored.
     */
    Boolean vpnProtocolSpinnerInitiated;

    /**
     * Maps spinner item text to the stored protocol id; keys must equal the item text.
     */
    Map<String, String> protocolsList = new HashMap<>();

    /**
     * Set when the overlay settings page cannot be opened, so a later result for request code 102
     * still saves boot start as on.
     */
    Boolean skipStartupPerm = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpn_setting);

        protocolsList.put("OpenVPN", "openvpn");
        protocolsList.put("WireGuard", "wireguard");

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The overlay view is looked up only in this branch, so the overlay field stays null when
        // App.isStart is false.
        if(App.isStart){
            overlay=findViewById(R.id.activeOverlay);
            overlay.setVisibility(View.VISIBLE);
        }

        vpnProtocolSpinnerInitiated = false;
        vpnProtocolSpinner = findViewById(R.id.spinnerVpnProtocol);
        // Any positive App.connection_status locks the spinner, so the stored protocol cannot be
        // changed from here.
        if(App.connection_status>0){vpnProtocolSpinner.setEnabled(false);}
        vpnProtocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
                String text = parent.getItemAtPosition(position).toString();
                String found = protocolsList.get(text);

                // The first callback only restores the saved protocol instead of overwriting it
                if (vpnProtocolSpinnerInitiated) {
                    Utils.saveVpnProtocol(getApplicationContext(), found);
                } else {
                    String savedProtocol = Utils.readVpnProtocol(getApplicationContext());

                    // Set before setSelection: the callback that it causes may come at once (as under
                    // Robolectric) or later, and must see true either way.
                    vpnProtocolSpinnerInitiated = true;

                    // Indices 0 and 1 must match the order of the spinner items; any other saved
                    // value leaves the current item shown.
                    if(savedProtocol.equals("openvpn")){
                        vpnProtocolSpinner.setSelection(0);
                    }
                    else if (savedProtocol.equals("wireguard")){
                        vpnProtocolSpinner.setSelection(1);
                    }

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });




        adBlocker = findViewById(R.id.adbswitch);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write it back.
        boolean adBlockerActivated = Utils.readAdblocker(getApplicationContext());
        adBlocker.setChecked(adBlockerActivated);
        adBlocker.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is saved at once; there is no separate save step.
                Utils.saveAdblocker(getApplicationContext(),isChecked);
            }
        });


        autoStartSwitch = findViewById(R.id.switch1);
        boolean autoStartenabled = Utils.readautoStart(getApplicationContext());
        autoStartSwitch.setChecked(autoStartenabled);

        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Also runs when the boot switch or onActivityResult checks this switch in code,
                // so their auto-start changes are saved here.
                Utils.saveautoStart(getApplicationContext(), isChecked);

            }
        });

        ipv6 = findViewById(R.id.ipv6Switch);
        boolean ipv6Enabled = Utils.readIpv6(getApplicationContext());
        ipv6.setChecked(ipv6Enabled);
        ipv6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Utils.saveIpv6(getApplicationContext(), isChecked);
            }
        });


        bootSwitch = findViewById(R.id.bootSwitch);
        boolean bootStartenabled = Utils.readbootStart(getApplicationContext());
        bootSwitch.setChecked(bootStartenabled);
        bootSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Settings.canDrawOverlays exists only from API 23, which is why the permission
                // flow sits behind this check.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                    if(isChecked){

                        // Without the permission the switch stays checked on screen while the
                        // dialog waits; setCancelable(false) makes the user pick one of the two
                        // buttons.
                        if(!Settings.canDrawOverlays(vpn_setting.this)){
                            try {
                                new AlertDialog.Builder(vpn_setting.this)
                                        .setTitle("Permission Needed")
                                        .setMessage("Please grant the required permission for startup by activating "+ getResources().getString(R.string.app_name) +" in the following page.")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                try {
                                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                                    intent.setData(Uri.parse("package:" + getPackageName()));
                                                    // The outcome returns to onActivityResult under
                                                    // request code 102.
                                                    startActivityForResult(intent, 102);
                                                } catch (Exception e) {
                                                    // When no settings page can be opened, boot start is
                                                    // saved as on anyway, and the flag records that
                                                    // choice for onActivityResult.
                                                    skipStartupPerm = true;
                                                    Utils.savebootStart(getApplicationContext(), isChecked);
                                                    // The switch is already in this state, so
                                                    // CompoundButton does not call the listener again.
                                                    bootSwitch.setChecked(isChecked);
                                                    // Checking autoStartSwitch fires its listener, so auto-start
                                                    // is saved as well.
                                                    autoStartSwitch.setChecked(isChecked);
                                                }

                                            }})
                                        .setNegativeButton("Maybe later", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Unchecking fires this listener again with
                                                // isChecked false, which takes the branch at the
                                                // end. That saves false once more and unchecks
                                                // auto-start, whose listener then saves false too.
                                                Utils.savebootStart(getApplicationContext(), false);
                                                bootSwitch.setChecked(false);

                                            }
                                        })
                                        .setCancelable(false)
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            }
                            catch (Exception e){

                            }

                        }
                        else{
                            // Permission is already granted, so boot start is saved, and
                            // auto-start is checked to match and saved by its listener.
                            Utils.savebootStart(getApplicationContext(), isChecked);
                            autoStartSwitch.setChecked(isChecked);
                        }
                    }
                    else{
                        // Turning boot start off also unchecks auto-start, whose listener stores
                        // false.
                        Utils.savebootStart(getApplicationContext(), isChecked);
                        autoStartSwitch.setChecked(isChecked);

                    }
                }

            }
        });

        btn_seeting = findViewById(R.id.btnvpn_seeting);
        btn_seeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the system VPN settings by action string; a device that has no handler
                    // for it throws, and the catch below shows a toast.
                    Intent intent = new Intent("android.net.vpn.SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(), "Vpn setting not found on this device", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dnstxt=findViewById(R.id.smartDNS);
        String savedDns = Utils.readdns(this);
        // Shows "OFF" when nothing is saved; otherwise it shows the raw dash-joined pair.
        if(savedDns.equals("")){
            dnstxt.setText("OFF");
        }
        else{
          dnstxt.setText(savedDns);
        }
    }


    /**
     * resultCode is ignored; the decision rests on checking canDrawOverlays again, or on
     * skipStartupPerm.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 102){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){

                if(Settings.canDrawOverlays(this) || skipStartupPerm){

                    Utils.savebootStart(getApplicationContext(),true);
                    // Boot switch is already checked from the user's tap; checking auto-start
                    // fires its listener, which saves it.
                    autoStartSwitch.setChecked(true);
                }
                else {
                    Utils.savebootStart(getApplicationContext(),false);
                    // Unchecking fires the boot listener, which saves false again and also
                    // unchecks auto-start.
                    bootSwitch.setChecked(false);
                    Toast.makeText(this, "This permission is crucial for auto start", Toast.LENGTH_SHORT).show();
                }

            }

        }

    }

    @Override
    protected void onResume() {
        // Runs after every return to this screen, such as from SmartDnsActivity, so the label
        // reflects any DNS change saved there.
        super.onResume();
        String savedDns = Utils.readdns(this);
        if(savedDns.equals("")){
            dnstxt.setText("OFF");
        }
        else{
            dnstxt.setText(savedDns);
        }

    }

    /**
     * The single View parameter matches the form of an android:onClick layout handler.
     */
    public void dnsAct(View view) {
        Intent intent = new Intent(this, SmartDnsActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the screen for choosing which apps the VPN applies to, in the same way dnsAct opens
     * the DNS screen.
     */
    public void setApps(View view) {
        Intent intent = new Intent(this, AllowedVpnApps.class);
        startActivity(intent);
    }
}
