package dev.aldefen.mobile;

/**
 * Protector lets Go ask the Java side to protect a socket file descriptor.
 */
public interface Protector {
    /**
     * Asks to protect the supplied socket descriptor.
     */
    boolean protect(long fd);
}
