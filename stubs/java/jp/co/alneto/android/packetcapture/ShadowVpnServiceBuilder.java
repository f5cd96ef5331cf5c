package jp.co.alneto.android.packetcapture;

import android.content.Context;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the device's VPN service under Robolectric (registered in robolectric.properties):
 * the builder takes the address and route, which Robolectric can't parse, and routes nothing;
 * establish() hands back a FIFO opened read-write in place of the TUN device. Whoever drives a run
 * writes IP packets into {@link #tun}, as apps would send them on a device.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder mBuilder;

    /**
     * The FIFO that stands in for the TUN device.
     */
    public static File tun(Context context) {
        return new File(context.getCacheDir(), "tun");
    }

    /**
     * addAddress and addRoute ignore their arguments and check nothing, unlike Android's Builder,
     * which throws IllegalArgumentException for an invalid address or prefix length.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return mBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, InterruptedException {
        File tun = tun(RuntimeEnvironment.getApplication());
        if (!tun.exists() && new ProcessBuilder("mkfifo", tun.getPath()).start().waitFor() != 0) {
            throw new IOException("mkfifo failed: " + tun);
        }
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
