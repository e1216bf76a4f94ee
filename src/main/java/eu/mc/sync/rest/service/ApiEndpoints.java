/*
 * Builds every endpoint URL from one base address, read from the mcsync.api system property or a
 * built-in default.
 */
package eu.mc.sync.rest.service;

/**
 * All API endpoints, derived from one base URL.
 */
public final class ApiEndpoints {

    /**
     * This is read when the class initialises, so the property must be set before any code touches
     * these constants; later changes are not seen.
     */
    public static final String BASE_URL = System.getProperty("mcsync.api", "https://api.relay-hub.example/v1");
    public static final String MESSAGE = BASE_URL + "/message";
    public static final String MESSAGES = BASE_URL + "/messages";
    public static final String STREAM = BASE_URL + "/stream";
    public static final String COMMANDS = BASE_URL + "/commands";

    private ApiEndpoints() {
    }
}
