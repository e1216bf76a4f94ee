/*
 * Checks the dispatcher's duplicate filter. A message is keyed by its text and creation time and
 * broadcast only the first time that key is seen. The remembered keys are bounded by MEMORY, with
 * the oldest forgotten first.
 */
package eu.mc.sync.logic.services.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.testing.FakePlatform;
import java.time.LocalDateTime;
import java.util.List;
import org.junit.jupiter.api.Test;

class DiscordMessageDispatcherTest {

   private static final LocalDateTime NOON = LocalDateTime.of(2026, 12, 10, 12, 0);

   private final FakePlatform platform = new FakePlatform();
   private final DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform);

   @Test
   void theSameTextAtTheSameTimeIsBroadcastOnce() {
      assertTrue(dispatcher.dispatch(new DiscordMessageTO("hi", NOON)));
      assertFalse(dispatcher.dispatch(new DiscordMessageTO("hi", NOON)));
      assertTrue(dispatcher.dispatch(new DiscordMessageTO("hi", NOON.plusSeconds(1))));
      // A null text or a null message returns false and broadcasts nothing.
      assertFalse(dispatcher.dispatch(new DiscordMessageTO(null, NOON)));
      assertFalse(dispatcher.dispatch(null));
      assertEquals(List.of("hi", "hi"), platform.broadcasts);
   }

   @Test
   void theOldestFingerprintIsForgottenPastTheMemory() {
      dispatcher.dispatch(new DiscordMessageTO("first", NOON));
      // first plus MEMORY minus one others fill the memory exactly, so first is still remembered.
      for (int i = 1; i < DiscordMessageDispatcher.MEMORY; i++) {
         dispatcher.dispatch(new DiscordMessageTO("other " + i, NOON));
      }
      assertFalse(dispatcher.dispatch(new DiscordMessageTO("first", NOON)));

      // One more key pushes first out, so it is broadcast again.
      dispatcher.dispatch(new DiscordMessageTO("one more", NOON));
      assertTrue(dispatcher.dispatch(new DiscordMessageTO("first", NOON)));
   }
}
