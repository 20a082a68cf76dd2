/*
 * Checks two discovery rules under Robolectric: which scanned Wi-Fi networks may be offered, and
 * how a probe reply datagram becomes a DiscoveredDevice. Hosts.network builds each ScanResult, and
 * DiscoveryScreen.isEligibleNetwork judges it against the networks already listed. The probe's
 * parsePacket is called by reflection.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

import org.robolectric.util.ReflectionHelpers;

import unnamed.DiscoveredDevice;
import unnamed.DiscoveryProbe;
import unnamed.WifiNetwork;

/** The Wi-Fi networks offered for adoption. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    @Test
    public void eligibleNetworksAre24GHzNamedAndNotDeviceNetworksOrRepeats() {
        ArrayList<WifiNetwork> listed = new ArrayList<>();
        ScanResult home = Hosts.network("Home", "0a:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]");
        assertTrue(DiscoveryScreen.isEligibleNetwork(listed, home));
        // Recording Home as listed is what makes the next Home network a repeat; without this step
        // it would be judged alone.
        listed.add(new WifiNetwork(home));
        // The BSSID differs from the first Home, so the repeat is caught by SSID and security
        // rather than by BSSID.
        assertFalse("same SSID and security again", DiscoveryScreen.isEligibleNetwork(listed,
                Hosts.network("Home", "0a:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]")));
        assertFalse("a device's setup network", DiscoveryScreen.isEligibleNetwork(listed,
                Hosts.network("mFi2000103", "02:27:22:01:01:03", "[ESS]")));
        // 5180 is the frequency in MHz, a 5 GHz channel.
        assertFalse("5 GHz", DiscoveryScreen.isEligibleNetwork(listed,
                ShadowScanResult.newInstance("Office", "0a:00:00:00:00:03", "[ESS]", -50, 5180)));
        assertFalse("no SSID", DiscoveryScreen.isEligibleNetwork(listed, Hosts.network("", "0a:00:00:00:00:04", "[ESS]")));
    }

    @Test
    public void probeRepliesAreReadToTheirLastFieldAndScanEntriesCompare() throws Exception {
        // A version-1 reply: an id field, then a flag field with no value as the last one.
        byte[] reply = {1, 0, 0, 12, 1, 0, 6, 0, 0x27, 0x22, 0, 1, 2, 23, 0, 0};
        DatagramPacket packet = new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 10001);
        DiscoveredDevice device = ReflectionHelpers.callStaticMethod(DiscoveryProbe.class, "parsePacket",
                ReflectionHelpers.ClassParameter.from(DatagramPacket.class, packet));
        // The expected id is the id field's six value bytes, written as colon-separated hex.
        assertEquals("00:27:22:00:01:02", device.id);
        // This holds only if parsing reaches the zero-length field that ends the reply.
        assertTrue("the last field's flag", device.supportsAdoption);

        DiscoveredDevice entry = new DiscoveredDevice("02:27:22:01:01:03", "mFi2000103");
        // Two separate instances with the same id and name must compare equal.
        assertTrue(entry.equals(new DiscoveredDevice("02:27:22:01:01:03", "mFi2000103")));
    }
}
