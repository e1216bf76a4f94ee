package eu.mc.sync.platform;

/**
 * Outcome of a Discord command executed against the server.
 *
 * Declared here so that PlatformAdapter does not depend on the REST layer.
 */
public final class CommandOutcome {

    private static final CommandOutcome UNSUPPORTED = new CommandOutcome(false, false, "");

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {
        this.supported = supported;
        this.success = success;
        this.output = output == null ? "" : output;
    }

    /** The platform cannot run commands at all. */
    public static CommandOutcome unsupported() {
        return UNSUPPORTED;
    }

    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(true, success, output);
    }

    public static CommandOutcome of(boolean success) {
        return of(success, "");
    }

    public static CommandOutcome failed(String reason) {
        return new CommandOutcome(true, false, reason);
    }

    public boolean isSupported() {
        return supported;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return "CommandOutcome[supported=" + supported + ", success=" + success + "]";
    }
}
