/*
 * Reads and writes each app setting as one key in the private SharedPreferences file named
 * settings, with a read and a save method for each key and the default returned when nothing is
 * saved. Each save uses apply, so reads in this process see the value at once while the disk write
 * happens later in the background. All methods are static and reach the file through prefs, so
 * every caller shares the same stored values.
 */
package com.lorvilio.main.Util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, kept in SharedPreferences. Nothing saved reads as "" for the DNS pair,
 * "openvpn" for the protocol, off for the switches and no app for the allowed apps.
 */
public class Utils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    // Saved as "primary-secondary", or "" for none.
    public static String readdns(Context context) {
        return prefs(context).getString("dns", "");
    }

    public static void savedns(Context context, String dns) {
        prefs(context).edit().putString("dns", dns).apply();
    }

    public static String readVpnProtocol(Context context) {
        return prefs(context).getString("vpnProtocol", "openvpn");
    }

    public static void saveVpnProtocol(Context context, String protocol) {
        prefs(context).edit().putString("vpnProtocol", protocol).apply();
    }

    public static boolean readAdblocker(Context context) {
        return prefs(context).getBoolean("adBlocker", false);
    }

    public static void saveAdblocker(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("adBlocker", enabled).apply();
    }

    public static boolean readautoStart(Context context) {
        return prefs(context).getBoolean("autoStart", false);
    }

    public static void saveautoStart(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("autoStart", enabled).apply();
    }

    public static boolean readIpv6(Context context) {
        return prefs(context).getBoolean("ipv6", false);
    }

    public static void saveIpv6(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("ipv6", enabled).apply();
    }

    public static boolean readbootStart(Context context) {
        return prefs(context).getBoolean("bootStart", false);
    }

    public static void savebootStart(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("bootStart", enabled).apply();
    }

    // Package names of the apps that go through the VPN.
    public static Set<String> readAllowedApps(Context context) {
        // Copies the stored set, because SharedPreferences forbids changing the instance
        // getStringSet returns; callers such as AllowedVpnApps get a set they may edit, and an
        // empty one when nothing is saved.
        return new HashSet<>(prefs(context).getStringSet("allowedApps", new HashSet<String>()));
    }

    public static void saveAllowedApps(Context context, Set<String> packages) {
        // Stores the set as passed in; AllowedVpnApps hands in a newly built set on each click.
        prefs(context).edit().putStringSet("allowedApps", packages).apply();
    }
}
