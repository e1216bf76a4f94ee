/*
 * Checks when MessageService asks the API to hold a poll. The stubbed answer reports protocol 4
 * and a poll-after of 12, and in the first test also a wait of 25. The tests follow the WAIT
 * header and the returned delay over successive polls.
 */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.testing.FakePlatform;
import eu.mc.sync.testing.Peer;
import java.io.IOException;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MessageServiceTest {

   private static Peer api;
   private final FakePlatform platform = new FakePlatform();
   private final MessageService service = new MessageService(platform, JsonUtils.createGson(),
         new HttpConnectionService(platform), new HttpResponseReader(), new DiscordMessageDispatcher(platform));

   @BeforeAll
   static void startPeer() throws IOException {
      api = Peer.start();
   }

   @BeforeEach
   void reset() {
      api.reset();
      ApiCapabilities.reset();
   }

   @Test
   void aHeldAnswerPollsAgainAtOnce() {
      api.on("/v1/message", 200, "[]", TransportHeaders.PROTOCOL, "4", TransportHeaders.WAITED, "25",
            TransportHeaders.POLL_AFTER, "12");

      // The first poll is plain and returns the advertised 12 seconds; the protocol it reports
      // enables a hold on the next poll.
      assertEquals(12, service.awaitMessagesFromDiscord(), "no long poll before the protocol is known");
      // The answer reports that it waited, so the next poll is due at once through
      // AFTER_WAIT_SECONDS.
      assertEquals(MessageService.AFTER_WAIT_SECONDS, service.awaitMessagesFromDiscord());

      List<Peer.Request> sent = api.requests("/v1/message");
      assertNull(sent.get(0).header(TransportHeaders.WAIT));
      assertEquals("25", sent.get(1).header(TransportHeaders.WAIT));
   }

   @Test
   void anIgnoredHoldFallsBackToPlainPolling() {
      // No WAITED header here, so a held poll comes back as if the hold had been ignored.
      api.on("/v1/message", 200, "[]", TransportHeaders.PROTOCOL, "4", TransportHeaders.POLL_AFTER, "12");
      service.broadcastMessagesFromDiscord();

      assertEquals(12, service.awaitMessagesFromDiscord());
      // One ignored hold turns long polling off, so the third poll is sent without WAIT.
      assertFalse(ApiCapabilities.allowsLongPoll());
      assertEquals(12, service.awaitMessagesFromDiscord());

      List<Peer.Request> sent = api.requests("/v1/message");
      assertEquals("25", sent.get(1).header(TransportHeaders.WAIT));
      assertNull(sent.get(2).header(TransportHeaders.WAIT));
   }
}
