// Stand-in for the system's part of VpnService.Builder, which Robolectric lacks (its addAddress
// reaches hidden libcore calls): records the tunnel that TunnelService sets up, and establish()
// hands back a real descriptor, a file opened for reading and writing, as the TUN.
package stubs;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Records builder calls in pending fields; establish() copies them to the static fields and
 * returns a descriptor for a new temporary file.
 */
@Implements(VpnService.Builder.class)
public final class VpnBuilder {
    /** The last tunnel established; empty lists before any. */
    public static String session = "";
    public static List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
            dnsServers = new ArrayList<>(), excluded = new ArrayList<>();
    public static File device;

    @RealObject private VpnService.Builder real;
    private String pendingSession = "";
    private final List<String> pendingAddresses = new ArrayList<>(), pendingRoutes = new ArrayList<>(),
            pendingDns = new ArrayList<>(), pendingExcluded = new ArrayList<>();

    @Resetter public static void reset() {
        session = ""; device = null;
        addresses = new ArrayList<>(); routes = new ArrayList<>(); dnsServers = new ArrayList<>(); excluded = new ArrayList<>();
    }

    @Implementation protected VpnService.Builder setSession(String value) { pendingSession = value; return real; }
    @Implementation protected VpnService.Builder setMtu(int value) { return real; }
    /**
     * Stores address and prefix unchecked; Android throws on invalid ones.
     */
    @Implementation protected VpnService.Builder addAddress(String address, int prefix) {
        pendingAddresses.add(address + "/" + prefix); return real;
    }
    @Implementation protected VpnService.Builder addRoute(String address, int prefix) {
        pendingRoutes.add(address + "/" + prefix); return real;
    }
    @Implementation protected VpnService.Builder addDnsServer(String address) { pendingDns.add(address); return real; }
    @Implementation protected VpnService.Builder addDisallowedApplication(String packageName) {
        pendingExcluded.add(packageName); return real;
    }
    @Implementation protected VpnService.Builder setBlocking(boolean blocking) { return real; }
    @Implementation protected VpnService.Builder setConfigureIntent(PendingIntent intent) { return real; }

    /**
     * Android returns null when the app is not prepared; this stub always returns a descriptor.
     */
    @Implementation protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("tun", ".dev");
        file.deleteOnExit();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(file,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
        synchronized (VpnBuilder.class) {
            session = pendingSession; device = file;
            addresses = new ArrayList<>(pendingAddresses); routes = new ArrayList<>(pendingRoutes);
            dnsServers = new ArrayList<>(pendingDns); excluded = new ArrayList<>(pendingExcluded);
        }
        return tun;
    }
}
