/*
 * Pins UpdateMode.parse, which trims, ignores case and maps null or unknown text to INSTALL, and
 * pins which modes check and which install.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UpdateModeTest {

   @Test
   void parsesAnyCaseAndDefaultsToInstall() {
      assertEquals(UpdateMode.NOTIFY, UpdateMode.parse(" Notify "));
      assertEquals(UpdateMode.OFF, UpdateMode.parse("OFF"));
      assertEquals(UpdateMode.INSTALL, UpdateMode.parse("install"));
      assertEquals(UpdateMode.INSTALL, UpdateMode.parse(null));
      // An unknown word is not an error; it falls back to INSTALL, just as null does.
      assertEquals(UpdateMode.INSTALL, UpdateMode.parse("sometimes"));
   }

   @Test
   void onlyOffSkipsTheCheckAndOnlyInstallInstalls() {
      assertFalse(UpdateMode.OFF.checksForUpdates());
      assertTrue(UpdateMode.NOTIFY.checksForUpdates());
      // NOTIFY checks for updates but does not install them.
      assertFalse(UpdateMode.NOTIFY.installs());
      assertTrue(UpdateMode.INSTALL.installs());
   }
}
