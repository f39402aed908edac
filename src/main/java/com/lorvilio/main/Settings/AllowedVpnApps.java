/*
 * Shows every installed app as a multiple-choice row and keeps the checked package names in
 * settings through Utils. onCreate fills packages and labels in one pass, so row i of the list and
 * packages.get(i) always name the same app. The saved set then sets each row's check. Every click
 * rewrites the whole saved set from the list's current checks.
 */
package com.lorvilio.main.Settings;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvilio.main.R;
import com.lorvilio.main.Util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the installed apps, each with a check box. The checked package names are saved together.
 */
public class AllowedVpnApps extends AppCompatActivity {

    ImageView back_btn;
    ListView appList;

    // Package names, in the same order as the list's labels.
    List<String> packages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_allowed_vpn_apps);

        back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        PackageManager pm = getPackageManager();
        List<String> labels = new ArrayList<>();
        // Flag 0 asks for no extra metadata. Both lists grow together only here, which is where
        // the index pairing between rows and package names is made.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            packages.add(info.packageName);
            labels.add(info.loadLabel(pm).toString());
        }

        appList = findViewById(R.id.appList);
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));

        // A saved name that matches no installed package checks no row, and it drops out of
        // storage on the next click because the handler rebuilds the set only from rows.
        Set<String> saved = Utils.readAllowedApps(getApplicationContext());
        for (int i = 0; i < packages.size(); i++) {
            appList.setItemChecked(i, saved.contains(packages.get(i)));
        }

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilt from scratch instead of adding or removing the clicked item, so the
                // saved set equals the checks on screen and position goes unused; with rows mail
                // and maps and only mail checked, the save is {mail}.
                Set<String> checked = new HashSet<>();
                for (int i = 0; i < packages.size(); i++) {
                    if (appList.isItemChecked(i)) {
                        checked.add(packages.get(i));
                    }
                }
                Utils.saveAllowedApps(getApplicationContext(), checked);
            }
        });
    }
}
