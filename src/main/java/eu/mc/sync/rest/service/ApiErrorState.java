/*
 * Holds one process-wide flag recording that the API rejected the token; it stays set until reset
 * is called.
 */
package eu.mc.sync.rest.service;

public class ApiErrorState {
    /**
     * volatile, so a flag set on one thread is seen by other threads without locking.
     */
    private static volatile boolean authenticationFailed = false;

    public static void markAuthenticationFailed() {
        authenticationFailed = true;
    }

    public static boolean hasAuthenticationFailed() {
        return authenticationFailed;
    }

    public static void reset() {
        authenticationFailed = false;
    }
}
