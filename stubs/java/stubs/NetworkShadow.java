// Stand-in for Network.getAllByName, which Robolectric lacks (hidden libcore call): resolves through
// InetAddress, the machine's own resolver. The rest is Robolectric's ShadowNetwork.
package stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public final class NetworkShadow extends ShadowNetwork {
    @Implementation protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
