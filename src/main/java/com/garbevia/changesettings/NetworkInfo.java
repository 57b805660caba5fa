package com.garbevia.changesettings;

/**
 * A WiFi network to add: its SSID, its password and the id the system gave it (-1 until added).
 */
public class NetworkInfo {

    private final String ssid;

    private final String password;

    /**
     * Holds -1 until setNetworkId is called; nothing here checks the value passed in.
     */
    private int networkId = -1;

    public NetworkInfo(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSSID() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }
}
