/*
 * Exposes the Go package's functions as static native methods, and Go errors reach Java as checked
 * exceptions. Loading the class brings up Seq and then the Go package through _init, and other
 * classes call touch only to trigger that loading. Several calls take a Protector, the hook
 * through which Go asks the Java side to protect a socket descriptor.
 */
package dev.aldefen.mobile;

import go.Seq;

// Java interface to the aldefen Go mobile package.
public abstract class Mobile {

    static {
        // Seq must be ready before _init, because _init is itself a native call made through it.
        Seq.touch();
        _init();
    }

    /**
     * The class has only static members, so no instances are made.
     */
    private Mobile() {}

    // touch is called by other classes to make sure this Go package is initialized
    public static void touch() {}

    private static native void _init();

    public static native String analyzeSites(String json);

    public static native void configure(String json) throws Exception;

    public static native void configureHistory(String path) throws Exception;

    public static native void validateSites(String json) throws Exception;

    public static native void speed(String endpoint, String token, String address, String mode, Protector vpnProtector) throws Exception;

    public static native String checkUpdate(String manifest, String mirror, Protector vpnProtector) throws Exception;

    public static native String downloadUpdate(String manifest, String mirror, String destDir, Protector vpnProtector) throws Exception;

    public static native void start(long sessionID, String configDir, String localHost, String resultDir, Protector vpnProtector) throws Exception;

    public static native void stop();

    public static native void cancelSpeed();

    public static native void cancelUpdate();

    public static native long beginSession();

    public static native void startSession(long fd, String endpoint, String token, String address, Protector vpnProtector, long sessionID) throws Exception;

    public static native void cancelSession(long sessionID);

    public static native void stopSession(long sessionID);

    public static native void diagnose(String endpoint, String token, String address, Protector vpnProtector) throws Exception;

    public static native void diagnosticFailure(String err);

    public static native void recordEvent(String stage, String detail);

    public static native void setState(String state, String detail);

    public static native void endSession();

    public static native String snapshot();

    public static native void check() throws Exception;

    /**
     * Java handle for a Protector implemented on the Go side: protect is answered natively, and
     * refnum is tracked with Seq in the same way as Configuration.
     */
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        @Override
        public native boolean protect(long fd);
    }
}
