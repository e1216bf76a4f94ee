/*
 * Pins ModVersion's rules: parts compare as numbers, missing trailing parts count as zero, and
 * parse gives null for anything but digits joined by single dots after trimming the surrounding
 * spaces.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ModVersionTest {

   @Test
   void comparesNumericallyPartByPart() {
      // As text "1.9" would sort after "1.10", but numerically 10 beats 9 in the second part.
      assertTrue(ModVersion.parse("1.10").isNewerThan(ModVersion.parse("1.9")));
      assertFalse(ModVersion.parse("1.9").isNewerThan(ModVersion.parse("1.10")));
      assertTrue(ModVersion.parse("1.4.3").isNewerThan(ModVersion.parse("1.4.2")));
      assertTrue(ModVersion.parse("2").isNewerThan(ModVersion.parse("1.99.99")));
   }

   @Test
   void missingPartsCountAsZero() {
      assertFalse(ModVersion.parse("1.2").isNewerThan(ModVersion.parse("1.2.0")));
      assertFalse(ModVersion.parse("1.2.0").isNewerThan(ModVersion.parse("1.2")));
      assertFalse(ModVersion.parse("1.2.0").isNewerThan(ModVersion.parse("1.2.0")));
   }

   @Test
   void rejectsAnythingButADottedNumber() {
      // Null, blank text, a suffix, a prefix, empty parts and an eleven-digit part all yield null.
      for (String value : new String[] {null, "", "  ", "1.5.0-beta", "v1.2", "1..2", "1.2.", "99999999999"}) {
         assertNull(ModVersion.parse(value), String.valueOf(value));
      }
      assertEquals("1.4.2", ModVersion.parse(" 1.4.2 ").toString());
   }
}
