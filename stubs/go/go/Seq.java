// Stand-in for gomobile's Java runtime (go.Seq): only the members that the binding in
// dev.aldefen.mobile calls. It loads no native library; the engine's stand-in lives in stubs/java.
package go;

import java.util.IdentityHashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that stands for a Go value under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Proxy, Integer> references = new IdentityHashMap<>();

    private Seq() {}

    public static void touch() {}

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        references.put(proxy, refnum);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        references.put(proxy, refnum);
    }
}
