/*
 * Holds a settings record that lives in Go: each Java instance is a thin handle identified by
 * refnum, and every getter and setter crosses into native code to read or write one field of that
 * Go value. Loading the class first forces the Mobile package to initialise. Construction then
 * either wraps an existing Go reference or asks Go for a new one, and registers the handle with
 * Seq in both cases. equals, hashCode and toString rebuild their results from fresh native reads
 * on each call, so they reflect the Go value as it is at that moment.
 */
package dev.aldefen.mobile;

import go.Seq;

import java.util.Arrays;

public final class Configuration implements Seq.Proxy {
    static {
        // Loading Mobile runs its static initializer, which sets up Seq and the Go package before
        // any native method here can be reached.
        Mobile.touch();
    }

    /**
     * Number by which Seq identifies the Go object behind this handle; it is set once in a
     * constructor and never changes.
     */
    private final int refnum;

    /**
     * Adds a Go-side reference for this handle through Seq and returns refnum, so the number can
     * be handed over to Go.
     */
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps a Go object that already exists under refnum, without creating a new one.
     */
    Configuration(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    /**
     * Creates a new Go value through __New and tracks the returned reference.
     */
    public Configuration() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native long getUDPDatagramBytes();

    public final native void setUDPDatagramBytes(long v);

    public final native String getTransport();

    public final native void setTransport(String v);

    public final native String getEndpoint();

    public final native void setEndpoint(String v);

    public final native String getToken();

    public final native void setToken(String v);

    public final native String getBootstrapIP();

    public final native void setBootstrapIP(String v);

    public final native String getTunDNS();

    public final native void setTunDNS(String v);

    public final native String getDirectDNS();

    public final native void setDirectDNS(String v);

    public final native boolean getBlockLAN();

    public final native void setBlockLAN(boolean v);

    public final native long getTransportConnections();

    public final native void setTransportConnections(long v);

    public final native String getTCPRecovery();

    public final native void setTCPRecovery(String v);

    @Override
    public boolean equals(Object o) {
        // Each getter below is a separate native read; a null string matches only null, so two
        // unset fields compare equal.
        if (o == null || !(o instanceof Configuration)) {
            return false;
        }
        Configuration that = (Configuration) o;
        if (this.getUDPDatagramBytes() != that.getUDPDatagramBytes()) {
            return false;
        }
        if (this.getTransport() == null) {
            if (that.getTransport() != null) { return false; }
        } else if (!this.getTransport().equals(that.getTransport())) { return false; }
        if (this.getEndpoint() == null) {
            if (that.getEndpoint() != null) { return false; }
        } else if (!this.getEndpoint().equals(that.getEndpoint())) { return false; }
        if (this.getToken() == null) {
            if (that.getToken() != null) { return false; }
        } else if (!this.getToken().equals(that.getToken())) { return false; }
        if (this.getBootstrapIP() == null) {
            if (that.getBootstrapIP() != null) { return false; }
        } else if (!this.getBootstrapIP().equals(that.getBootstrapIP())) { return false; }
        if (this.getTunDNS() == null) {
            if (that.getTunDNS() != null) { return false; }
        } else if (!this.getTunDNS().equals(that.getTunDNS())) { return false; }
        if (this.getDirectDNS() == null) {
            if (that.getDirectDNS() != null) { return false; }
        } else if (!this.getDirectDNS().equals(that.getDirectDNS())) { return false; }
        if (this.getBlockLAN() != that.getBlockLAN()) {
            return false;
        }
        if (this.getTransportConnections() != that.getTransportConnections()) {
            return false;
        }
        if (this.getTCPRecovery() == null) {
            if (that.getTCPRecovery() != null) { return false; }
        } else if (!this.getTCPRecovery().equals(that.getTCPRecovery())) { return false; }
        return true;
    }

    @Override
    public int hashCode() {
        // Boxes the same ten values in the same order that equals compares, so configurations that
        // are equal by equals get equal hashes.
        return Arrays.hashCode(new Object[]{
            getUDPDatagramBytes(),
            getTransport(),
            getEndpoint(),
            getToken(),
            getBootstrapIP(),
            getTunDNS(),
            getDirectDNS(),
            getBlockLAN(),
            getTransportConnections(),
            getTCPRecovery()
        });
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Configuration").append("{");
        b.append("UDPDatagramBytes:").append(getUDPDatagramBytes()).append(",");
        b.append("Transport:").append(getTransport()).append(",");
        b.append("Endpoint:").append(getEndpoint()).append(",");
        b.append("Token:").append(getToken()).append(",");
        b.append("BootstrapIP:").append(getBootstrapIP()).append(",");
        b.append("TunDNS:").append(getTunDNS()).append(",");
        b.append("DirectDNS:").append(getDirectDNS()).append(",");
        b.append("BlockLAN:").append(getBlockLAN()).append(",");
        b.append("TransportConnections:").append(getTransportConnections()).append(",");
        b.append("TCPRecovery:").append(getTCPRecovery()).append(",");
        return b.append("}").toString();
    }
}
