/*
 * Lets the user pick or type a primary and a secondary DNS server, checks both as IP addresses,
 * and stores them through Utils as one dash-joined string. onCreate fills the provider map,
 * restores any saved pair into the two fields, and wires the buttons. A spinner choice copies a
 * provider's pair into the fields and then clicks the save button, so picked and typed values go
 * through the same check and store path. Clearing stores an empty string, which the next onCreate
 * treats as "nothing saved".
 */
package com.lorvilio.main.Settings;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvilio.main.R;
import com.lorvilio.main.Util.Utils;

import java.util.HashMap;
import java.util.Map;

public class SmartDnsActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    ImageView back_btn;
    EditText dns1, dns2;
    Button saveBtn, clrBtn;

    Spinner dnsProviderSpinner;

    /**
     * Keys must equal the spinner's item text exactly; a selected item with no matching key leaves
     * the fields untouched.
     */
    Map<String, String> list = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_dns);

        list.put("Google", "8.8.8.8-8.8.4.4");
        list.put("Cloudflare", "1.1.1.1-1.0.0.1");
        list.put("Quad9", "9.9.9.9-149.112.112.112");
        list.put("OpenDNS", "208.67.222.222-208.67.220.220");
        list.put("Comodo", "8.26.56.26-8.20.247.20");

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dns1 = findViewById(R.id.dns1);
        dns2 = findViewById(R.id.dns2);
        clrBtn = findViewById(R.id.clrBtn);
        saveBtn = findViewById(R.id.saveBtn);
        dnsProviderSpinner = findViewById(R.id.spinner3);

        dnsProviderSpinner.setOnItemSelectedListener(this);

        // Saved value is stored as "primary-secondary"
        String savedDns = Utils.readdns(getApplicationContext());
        // An empty value, as written by the clear button, leaves both fields blank.
        if (!"".equals(savedDns)) {
            String[] parts = savedDns.split("-");
            dns1.setText(parts[0]);
            dns2.setText(parts[1]);
        }

        clrBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the same empty value that onCreate checks for, so the fields start blank
                // on the next visit.
                Utils.savedns(getApplicationContext(), "");
                dns1.setText("");
                dns2.setText("");
                Toast.makeText(SmartDnsActivity.this, "DNS settings cleared!", Toast.LENGTH_SHORT).show();
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dns1s = dns1.getText().toString();
                String dns2s = dns2.getText().toString();

                // Both fields must match Patterns.IP_ADDRESS in full; if either fails, nothing is
                // written and the previously saved pair stays in effect.
                if (Patterns.IP_ADDRESS.matcher(dns1s).matches() && Patterns.IP_ADDRESS.matcher(dns2s).matches()) {
                    // The dash join is the format onCreate splits on when reading the value back.
                    Utils.savedns(getApplicationContext(), dns1s + "-" + dns2s);

                    Toast.makeText(SmartDnsActivity.this, "DNS settings saved!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SmartDnsActivity.this, "Enter valid IP address!", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        ((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
        String text = parent.getItemAtPosition(position).toString();
        String found = list.get(text);
        if (found != null) {
            String[] parts = found.split("-");
            dns1.setText(parts[0]);
            dns2.setText(parts[1]);
            saveBtn.performClick();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
