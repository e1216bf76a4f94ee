package eu.mc.sync.platform;

/**
 * Platform abstraction interface that provides access to platform-specific
 * functionality that cannot be accessed directly from the portable core
 * module.
 *
 * Platform-specific implementations are provided in the respective
 * plugin or mod modules.
 */
public interface PlatformAdapter {

    /**
     * Gets the plain (unformatted) API token.
     *
     * @return the API token, or null if not configured
     */
    String getApiToken();

    /**
     * Logs an informational message through the platform's logging system.
     * Used for successful operations and informative messages.
     *
     * @param message The message to log
     */
    void logInfo(String message);

    /**
     * Logs a severe/error message through the platform's logging system.
     * Used for errors, failures, and unusual or problematic conditions.
     *
     * @param message The message to log
     */
    void logSevere(String message);

    /**
     * Broadcasts a plain text message to all players on the server.
     *
     * @param message The message to broadcast
     */
    void broadcast(String message);

    /**
     * Gets the dev mode configuration value.
     *
     * @return true if dev mode is enabled, false otherwise
     */
    boolean getDevMode();


    /**
     * Gets the update mode configuration value. Defaults to {@code install}.
     *
     * @return the update mode
     */
    default String getUpdateMode() {
        return "install";
    }

    /**
     * Gets the remote command mode. Defaults to {@code whitelist}.
     *
     * @return the command mode
     */
    default String getCommandMode() {
        return "whitelist";
    }

    /**
     * Gets the raw allow list for remote commands.
     *
     * @return the allow list, possibly empty
     */
    default String getAllowedCommands() {
        return "";
    }

    /**
     * Runs a console command on the server and returns its outcome.
     *
     * The default reports the feature as unsupported, so platforms without
     * server-command support need not implement it.
     *
     * @param command The command to run
     * @return The outcome
     */
    default CommandOutcome executeConsoleCommand(String command) {
        return CommandOutcome.unsupported();
    }

}
