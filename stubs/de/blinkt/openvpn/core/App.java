package de.blinkt.openvpn.core;

/**
 * Stand-in for the VPN engine's state, which is not served: whether the VPN runs and the state of
 * its connection (above zero while one is made or held). The engine sets them; here, tests do.
 */
public class App {
    public static boolean isStart;
    public static int connection_status;
}
