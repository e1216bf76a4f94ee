package eu.mc.sync.logic.services.advancement;

/**
 * Service for converting advancement keys between different formats.
 *
 * <p>This service provides methods to translate advancement keys between
 * resource location format (e.g., {@code minecraft:adventure/root}) and
 * translatable key format (e.g., {@code advancements.adventure.root.title}).</p>
 *
 */
public class AdvancementKeyTranslationService {

    /**
     * Returns true when the path after the first colon begins with "recipes/", so a null id
     * returns false. For example, "minecraft:recipes/misc/x" and "recipes/x" both return true.
     */
    public static boolean isRecipeUnlock(String rawAdvancementId) {
        if (rawAdvancementId == null) return false;
        // Strip the namespace, so "minecraft:recipes/..." and "recipes/..." are treated alike.
        int namespaceEnd = rawAdvancementId.indexOf(':');
        String path = namespaceEnd < 0 ? rawAdvancementId : rawAdvancementId.substring(namespaceEnd + 1);
        return path.startsWith("recipes/");
    }

    /**
     * Translates an advancement key to a translatable key format.
     *
     * <p>Converts keys like {@code minecraft:adventure/root} to
     * {@code advancements.adventure.root.title}. If the key
     * already starts with "advancements.", it is returned unchanged.
     * If the key is null, empty, or doesn't start with "minecraft:",
     * it is returned unchanged.</p>
     *
     * @param rawAdvancementId The raw advancement key in resource location format.
     * @return The translatable key format, or the original key if translation is not possible.
     */
    public static String translateToTranslatableKey(String rawAdvancementId) {
        // A blank or whitespace-only id is returned exactly as given, without trimming.
        if (rawAdvancementId == null || rawAdvancementId.trim().isEmpty()) {
            return rawAdvancementId;
        }

        if (rawAdvancementId.startsWith("advancements.")) {
            return rawAdvancementId;
        }

        if (rawAdvancementId.startsWith("minecraft:")) {
            String path = rawAdvancementId.substring("minecraft:".length());
            // For example, "minecraft:adventure/root" has the path "adventure/root" and becomes
            // "advancements.adventure.root.title".
            return "advancements." + path.replace("/", ".") + ".title";
        }

        // Ids in any other namespace are returned unchanged.
        return rawAdvancementId;
    }
}
