/*
 * Stand-in for the VPN device: under Robolectric VpnService.Builder.addAddress throws and no tunnel
 * can be had. This shadow keeps the addresses and DNS servers that it is given, to be read back,
 * and hands out a descriptor of an open file as the tunnel.
 */
package com.daldarix.fastdnschanger.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    /**
     * This always succeeds, unlike Android's establish(), which gives null when the app has not
     * been prepared.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", null);
        file.deleteOnExit();
        tunnel = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return tunnel;
    }

    public static void reset() {
        addresses.clear();
        dnsServers.clear();
        tunnel = null;
    }
}
