package eu.mc.sync.rest.util;

import eu.mc.sync.logic.BuildInfo;

/**
 * The User-Agent sent with outgoing requests, naming the mod version, loader
 * and Minecraft version.
 */
public final class UserAgent {

   private static final String VALUE = build();

   private UserAgent() {
   }

   public static String value() {
      return VALUE;
   }

   private static String build() {
      final BuildInfo info = BuildInfo.get();
      return "MC-Sync/" + info.getModVersion()
            + " (" + info.getLoader() + "; Minecraft " + info.getMinecraftVersion() + ")";
   }
}
