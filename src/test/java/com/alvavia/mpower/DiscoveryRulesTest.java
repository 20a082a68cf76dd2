package com.alvavia.mpower;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;

import unnamed.WifiNetwork;

/** The Wi-Fi networks offered for adoption. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    @Test
    public void eligibleNetworksAre24GHzNamedAndNotDeviceNetworksOrRepeats() {
        ArrayList<WifiNetwork> listed = new ArrayList<>();
        ScanResult home = Hosts.network("Home", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]");
        assertTrue(DiscoveryScreen.isEligibleNetwork(listed, home));
        listed.add(new WifiNetwork(home));
        assertFalse("same SSID and security again", DiscoveryScreen.isEligibleNetwork(listed,
                Hosts.network("Home", "0a:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]")));
        assertFalse("a device's setup network", DiscoveryScreen.isEligibleNetwork(listed,
                Hosts.network("mFi2000103", "02:27:22:01:01:03", "[ESS]")));
        assertFalse("5 GHz", DiscoveryScreen.isEligibleNetwork(listed,
                ShadowScanResult.newInstance("Office", "0a:00:00:00:00:03", "[ESS]", -50, 5180)));
        assertFalse("no SSID", DiscoveryScreen.isEligibleNetwork(listed, Hosts.network("", "0a:00:00:00:00:04", "[ESS]")));
    }
}
