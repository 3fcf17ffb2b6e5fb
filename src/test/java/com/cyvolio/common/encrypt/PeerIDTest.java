/*
 * Robolectric tests for PeerID and SHA1. The peer id is built from the Wi-Fi MAC while a real one
 * is reported. When the MAC is null or 02:00:00:00:00:00, it comes from the Android ID instead.
 * SHA1 of "abc" is expected as lowercase hex.
 */
package com.cyvolio.common.encrypt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PeerIDTest {
    @Test
    public void peerIdComesFromTheWifiMacElseFromTheAndroidId() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi.getConnectionInfo()).setMacAddress("a0:b1:c2:d3:e4:f5");
        // The MAC's hex digits, uppercased with the colons dropped, then four zeros to make 16
        // characters.
        assertEquals("A0B1C2D3E4F50000", PeerID.getPeerId(app));

        shadowOf(wifi.getConnectionInfo()).setMacAddress(null);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c0d11e84b07");
        // A null MAC makes the id depend on the ANDROID_ID set just above.
        assertEquals("161257A320684D84", PeerID.getPeerId(app));
        // what current platform versions report instead of the MAC
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:00:00:00");
        // Same id as with a null MAC, so this address is not used as a MAC.
        assertEquals("161257A320684D84", PeerID.getPeerId(app));
    }

    @Test
    public void sha1IsLowercaseHex() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.encrypt("abc"));
    }
}
