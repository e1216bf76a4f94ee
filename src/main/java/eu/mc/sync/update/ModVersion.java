package eu.mc.sync.update;

/**
 * A plain release number such as 1.4.2, compared part by part.
 */
public final class ModVersion {

   private final String text;
   private final int[] parts;

   private ModVersion(final String text, final int[] parts) {
      this.text = text;
      this.parts = parts;
   }

   /**
    * Reads a dotted numeric version, or returns null for null, blank or
    * anything else -- a prerelease such as 1.5.0-beta included.
    */
   public static ModVersion parse(final String value) {
      if (value == null || !value.trim().matches("\\d+(\\.\\d+)*")) {
         return null;
      }
      final String text = value.trim();
      final String[] pieces = text.split("\\.");
      final int[] parts = new int[pieces.length];
      try {
         for (int i = 0; i < pieces.length; i++) {
            parts[i] = Integer.parseInt(pieces[i]);
         }
      } catch (final NumberFormatException e) {
         return null;
      }
      return new ModVersion(text, parts);
   }

   /**
    * Numerically, part by part; missing parts count as 0, so 1.10 is newer
    * than 1.9 and 1.2 equals 1.2.0.
    */
   public boolean isNewerThan(final ModVersion other) {
      final int length = Math.max(this.parts.length, other.parts.length);
      for (int i = 0; i < length; i++) {
         final int mine = i < this.parts.length ? this.parts[i] : 0;
         final int theirs = i < other.parts.length ? other.parts[i] : 0;
         if (mine != theirs) {
            return mine > theirs;
         }
      }
      return false;
   }

   @Override
   public String toString() {
      return this.text;
   }
}
