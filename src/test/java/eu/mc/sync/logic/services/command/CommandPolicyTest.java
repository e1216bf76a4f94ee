/*
 * Checks CommandPolicy's four modes, its fallback to whitelist for an unknown or null mode, and
 * how it takes the base command out of a raw command line.
 */
package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandPolicyTest {

   @Test
   void eachModeAllowsItsCommands() {
      CommandPolicy off = new CommandPolicy("off", "say");
      assertFalse(off.allows("whitelist add Bob"));
      assertEquals("This Minecraft server does not accept commands from Discord (commands.mode: off).",
            off.rejectionReason("whitelist add Bob"));

      CommandPolicy whitelist = new CommandPolicy("whitelist", "say");
      assertTrue(whitelist.allows("whitelist add Bob"));
      // In whitelist mode the allow list has no effect: say stays refused although it is listed.
      assertFalse(whitelist.allows("say hi"));

      // The mode is trimmed and read in any case. List entries are split on commas, with spaces
      // and a leading slash dropped. Allow mode adds them to what whitelist mode permits, but op
      // stays refused.
      CommandPolicy allow = new CommandPolicy(" ALLOW ", "say, /kick");
      assertTrue(allow.allows("say hi"));
      assertTrue(allow.allows("kick Bob"));
      assertTrue(allow.allows("whitelist add Bob"));
      assertFalse(allow.allows("op Bob"));

      assertTrue(new CommandPolicy("all", "").allows("op Bob"));
   }

   @Test
   void anUnknownOrMissingModeIsWhitelist() {
      assertEquals("whitelist", new CommandPolicy("alll", "op").getMode());
      assertFalse(new CommandPolicy("alll", "op").allows("op Bob"));
      assertEquals("whitelist", new CommandPolicy(null, null).getMode());
   }

   @Test
   void theBaseCommandIsReadLikeTheDispatcherReadsIt() {
      // Leading spaces, slashes and the namespace are dropped, case is lowered, and the base ends
      // at any whitespace, a tab included.
      assertEquals("whitelist", CommandPolicy.baseCommand("  //minecraft:WhiteList\tadd Bob"));
      assertEquals("", CommandPolicy.baseCommand("   "));
      assertEquals("", CommandPolicy.baseCommand(null));
      assertFalse(new CommandPolicy("whitelist", "").allows("/"));
      // Matching is on the whole base word, so whitelisted does not pass as whitelist.
      assertFalse(new CommandPolicy("whitelist", "").allows("whitelisted"));
   }
}
