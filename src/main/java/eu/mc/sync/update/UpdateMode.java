package eu.mc.sync.update;

import java.util.Locale;

/**
 * The configured update.mode: install stages a newer build, notify only logs
 * it, off never looks.
 */
public enum UpdateMode {

   INSTALL,
   NOTIFY,
   OFF;

   /** Any case; missing or unknown values give install, the documented default. */
   public static UpdateMode parse(final String value) {
      if (value != null) {
         for (final UpdateMode mode : values()) {
            if (mode.name().equals(value.trim().toUpperCase(Locale.ROOT))) {
               return mode;
            }
         }
      }
      return INSTALL;
   }

   public boolean checksForUpdates() {
      return this != OFF;
   }

   public boolean installs() {
      return this == INSTALL;
   }
}
