package eu.mc.sync.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * Loads mod configuration from a properties file stored in the mod's config
 * directory: the API token, dev mode, update mode and command settings.
 * <p>
 * The API token is used by the mod when communicating with the MC-Sync REST
 * API. It is read from the config file; if it is missing there or still the
 * placeholder, the {@code MC_SYNC_TOKEN} environment variable is used instead.
 */
public final class FileConfig {

    private static final String TOKEN_KEY = "api.token";
    private static final String DEV_MODE_KEY = "dev.mode";
    private static final String UPDATE_MODE_KEY = "update.mode";
    private static final String COMMAND_MODE_KEY = "commands.mode";
    private static final String COMMAND_ALLOW_KEY = "commands.allow";

    private static final String TOKEN_PLACEHOLDER = "YOUR_API_TOKEN";

    private static final String UPDATE_MODE_DEFAULT = "install";
    private static final String COMMAND_MODE_DEFAULT = "whitelist";

    private final Properties properties;

    private FileConfig(Properties properties) {
        this.properties = properties;
    }

    /**
     * Loads the config from {@code file}. If the file does not exist, a new one is
     * created with default values.
     *
     * @param file     the config file path (including the file name)
     * @param onError  callback for error messages
     * @return the loaded config
     */
    public static FileConfig loadOrCreate(Path file, Consumer<String> onError) {
        Properties properties = new Properties();

        try {
            if (Files.exists(file)) {
                try (BufferedReader reader = Files.newBufferedReader(file)) {
                    properties.load(reader);
                }
            } else {
                Files.createDirectories(file.getParent());
                properties.setProperty(TOKEN_KEY, TOKEN_PLACEHOLDER);
                properties.setProperty(DEV_MODE_KEY, "false");
                properties.setProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT);
                properties.setProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT);
                properties.setProperty(COMMAND_ALLOW_KEY, "");
                try (BufferedWriter writer = Files.newBufferedWriter(file)) {
                    properties.store(writer,
                        "MC-Sync configuration. Get your token at https://bot-portal.example/invite by running /chat-sync add." + System.lineSeparator()
                        + "update.mode: install downloads the newest build for this loader and Minecraft version and puts it in place for the next restart (the default -- a running server is never touched and nothing is ever restarted from here); notify only says so in the log; off never looks. Updates stay within this Minecraft version." + System.lineSeparator()
                        + "commands.mode: which commands the Discord bot may run here. off none; whitelist only /whitelist (the default -- this is what the whitelist channel needs, and it can neither stop the server nor grant anyone rights); allow additionally everything listed in commands.allow; all every command. Who may trigger a command is decided on the Discord side by role; this setting decides what your server accepts at all." + System.lineSeparator()
                        + "commands.allow: extra commands for commands.mode=allow, comma separated, e.g. say,kick");
                }
            }

        } catch (IOException e) {
            onError.accept("Could not read " + file + ": " + e.getMessage());
        }

        return new FileConfig(properties);
    }

    /**
     * The API token, or an empty string if missing.
     * <p>
     * The config file's value is used unless it is empty or the placeholder;
     * then the {@code MC_SYNC_TOKEN} environment variable is used.
     */
    public String getApiToken() {
        String fromFile = properties.getProperty(TOKEN_KEY, "").trim();

        if (!fromFile.isEmpty() && !TOKEN_PLACEHOLDER.equals(fromFile)) {
            return fromFile;
        }

        String fromEnv = System.getenv("MC_SYNC_TOKEN");
        return fromEnv == null ? "" : fromEnv.trim();
    }

    /**
     * Whether dev mode debug messages should appear in the console (default: {@code false}).
     */
    public boolean isDevMode() {
        return Boolean.parseBoolean(properties.getProperty(DEV_MODE_KEY, "false"));
    }

    /**
     * How updates are handled: {@code install} fetches the newest build for
     * this loader and Minecraft version and puts it in place for the next
     * restart, {@code notify} only reports what is available, off never looks.
     * Default: {@link #UPDATE_MODE_DEFAULT}.
     */
    public String getUpdateMode() {
        String mode = properties.getProperty(UPDATE_MODE_KEY, UPDATE_MODE_DEFAULT).trim();
        return mode.isEmpty() ? UPDATE_MODE_DEFAULT : mode;
    }

    /**
     * Which commands the Discord bot may run on this server: {@code off}, only
     * {@code whitelist} (the default -- what the whitelist channel needs),
     * the {@code allow} list, or {@code all}.
     */
    public String getCommandMode() {
        String mode = properties.getProperty(COMMAND_MODE_KEY, COMMAND_MODE_DEFAULT).trim();
        return mode.isEmpty() ? COMMAND_MODE_DEFAULT : mode;
    }

    /** Extra commands for {@code commands.mode=allow}, comma separated, or empty. */
    public String getAllowedCommands() {
        return properties.getProperty(COMMAND_ALLOW_KEY, "").trim();
    }
}
