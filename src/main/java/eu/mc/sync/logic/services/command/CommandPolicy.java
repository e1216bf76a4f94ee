package eu.mc.sync.logic.services.command;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a command coming from Discord may run on this server.
 *
 * <p>Pure decision logic with no platform dependencies.
 *
 * <p>The policy is deny-by-default at two levels:
 * <ol>
 *   <li>the mode decides whether remote commands run at all;</li>
 *   <li>in {@code allow} mode, only commands that were actually invited may run.</li>
 * </ol>
 */
public final class CommandPolicy {

    public static final String MODE_OFF = "off";
    public static final String MODE_WHITELIST = "whitelist";
    public static final String MODE_ALLOW_LIST = "allow";
    public static final String MODE_ALL = "all";

    /**
     * Commands that are permitted in every mode except {@code off}.
     */
    static final Set<String> WHITELIST_COMMANDS = unmodifiableSetOf("whitelist");

    private final String mode;
    private final Set<String> extraAllowed;

    /**
     * @param mode          the configured {@code commands.mode}; {@code null} or an unknown
     *                      value is treated as {@code whitelist} (secure default)
     * @param allowedNames  the configured {@code commands.allow} list as a comma-separated
     *                      string; only consulted in {@code allow} mode
     */
    public CommandPolicy(String mode, String allowedNames) {
        this.mode = normalizeMode(mode);
        this.extraAllowed = parseNames(allowedNames);
    }

    public boolean isEnabled() {
        return !MODE_OFF.equals(mode);
    }

    /**
     * The off check must come first. Otherwise "all" would be consulted without it. "all" returns
     * before the command is parsed, so even a blank command passes in that mode.
     */
    public boolean allows(String command) {
        if (!isEnabled()) {
            return false;
        }
        if (MODE_ALL.equals(mode)) {
            return true;
        }
        String base = baseCommand(command);
        // A null, blank or slash-only command gives an empty name and is refused.
        if (base.isEmpty()) {
            return false;
        }
        // This is reached in both "whitelist" and "allow" modes.
        if (WHITELIST_COMMANDS.contains(base)) {
            return true;
        }
        // Names from the configured list count only in "allow" mode.
        return MODE_ALLOW_LIST.equals(mode) && extraAllowed.contains(base);
    }

    /**
     * A short explanation for whoever sent a rejected command, so that an operator working
     * from Discord knows what to change instead of silently seeing nothing happen.
     */
    public String rejectionReason(String command) {
        if (!isEnabled()) {
            return "This Minecraft server does not accept commands from Discord (commands.mode: off).";
        }
        return "This Minecraft server does not allow '" + baseCommand(command)
                + "' (commands.mode: " + mode + ").";
    }

    public String getMode() {
        return mode;
    }

    /**
     * Extracts the command name the way a command dispatcher reads it: strip the leading
     * slash, take the first word, drop a namespace prefix and lowercase the result.
     */
    static String baseCommand(String command) {
        if (command == null) {
            return "";
        }
        String trimmed = command.trim();
        // Repeated slashes and spaces after a slash are removed. For example, "// Say hi" gives
        // "say".
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1).trim();
        }
        int space = indexOfWhitespace(trimmed);
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        // The namespace is dropped only after the cut at the first whitespace, so colons in
        // arguments are ignored. lastIndexOf keeps only the text after the final colon. For
        // example, "minecraft:say" gives "say".
        int colon = trimmed.lastIndexOf(':');
        if (colon >= 0) {
            trimmed = trimmed.substring(colon + 1);
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }

    /**
     * Any whitespace, such as a tab, ends the name, not only a space.
     */
    private static int indexOfWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeMode(String mode) {
        if (mode == null) {
            return MODE_WHITELIST;
        }
        String normalized = mode.trim().toLowerCase(Locale.ROOT);
        if (MODE_OFF.equals(normalized) || MODE_ALLOW_LIST.equals(normalized)
                || MODE_ALL.equals(normalized) || MODE_WHITELIST.equals(normalized)) {
            return normalized;
        }
        // Fail closed: a typo must never widen access.
        return MODE_WHITELIST;
    }

    private static Set<String> parseNames(String names) {
        Set<String> parsed = new HashSet<>();
        if (names == null) {
            return parsed;
        }
        for (String part : names.split(",")) {
            // Entries go through the same parsing as incoming commands, so "/Minecraft:Say" in the
            // config matches "say".
            String name = baseCommand(part);
            if (!name.isEmpty()) {
                parsed.add(name);
            }
        }
        return parsed;
    }

    private static Set<String> unmodifiableSetOf(String... values) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, values);
        return Collections.unmodifiableSet(set);
    }
}
