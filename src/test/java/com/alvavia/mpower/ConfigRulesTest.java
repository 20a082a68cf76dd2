/*
 * Calls the static helpers directly with literal input and checks exact outputs; Robolectric
 * supplies the application whose resources hold the timezone list.
 */
package com.alvavia.mpower;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.commons.codec.digest.UnixCrypt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import unnamed.Coordinates;
import unnamed.GeocodeHelper;
import unnamed.MPowerDevice;

/** The rules device settings rest on: config parsing and building, timezones, geocoding replies. */
@RunWith(RobolectricTestRunner.class)
public class ConfigRulesTest {

    @Test
    public void configIsParsedAndRebuiltKeepingOtherKeys() {
        // The keys a.b, empty and users.1.password give a size of 3: the line with an empty key is
        // dropped, the \r does not reach a.b's value, and empty= maps to "".
        HashMap config = MPowerDevice.parseConfig("a.b=1\r\n=skipped\nempty=\nusers.1.password=OLD\n");
        assertEquals("1", config.get("a.b"));
        assertEquals("", config.get("empty"));
        assertEquals(3, config.size());

        // Rebuilding keeps unknown keys and splits only on the first = (x=y survives); an empty
        // password keeps OLD, LED level 0 is written as "0", and ntpclient.status is set to
        // enabled.
        HashMap kept = MPowerDevice.parseConfig(MPowerDevice.buildConfig("a.b=x=y\nusers.1.password=OLD\n", "46.1", "14.5", "GMT-1GDT", "", 0));
        assertEquals("x=y", kept.get("a.b"));
        assertEquals("OLD", kept.get("users.1.password"));
        assertEquals("46.1", kept.get("system.latitude"));
        assertEquals("GMT-1GDT", kept.get("system.timezone"));
        assertEquals("0", kept.get("system.led"));
        assertEquals("enabled", kept.get("ntpclient.status"));

        // A non-empty password is stored as UnixCrypt's hash with the salt TR, not as the typed
        // text.
        HashMap changed = MPowerDevice.parseConfig(MPowerDevice.buildConfig("users.1.password=OLD\n", "", "", "GMT", "newpass", 100));
        assertEquals(UnixCrypt.crypt("newpass", "TR"), changed.get("users.1.password"));
    }

    @Test
    public void timezonesAreFoundInTheList() {
        // GMT-5:30 sits at index 27 of the resource list; a name that is not in the list gives
        // null rather than a default.
        assertEquals(Integer.valueOf(27), MPowerDevice.findTimezoneIndex(RuntimeEnvironment.getApplication(), "GMT-5:30"));
        assertNull(MPowerDevice.findTimezoneIndex(RuntimeEnvironment.getApplication(), "UTC+5"));
    }

    @Test
    public void geocodingRepliesGiveTheFirstLocationOrZero() {
        Coordinates found = GeocodeHelper.parseCoordinates(
                "{\"results\":[{\"geometry\":{\"location\":{\"lat\":46.05,\"lng\":14.5}}},{\"geometry\":{\"location\":{\"lat\":1,\"lng\":2}}}]}");
        assertEquals(46.05, found.latitude, 0.0);
        assertEquals(14.5, found.longitude, 0.0);
        Coordinates none = GeocodeHelper.parseCoordinates("{\"results\":[],\"status\":\"ZERO_RESULTS\"}");
        assertTrue(none.latitude == 0 && none.longitude == 0);
        Coordinates broken = GeocodeHelper.parseCoordinates("<html>");
        assertTrue(broken.latitude == 0 && broken.longitude == 0);
    }
}
