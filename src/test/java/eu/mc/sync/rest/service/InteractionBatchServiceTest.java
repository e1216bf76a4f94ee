/*
 * Maps answers of the batch endpoint to SendOutcome values and checks their side effects. A 401
 * stops all later sends. Other client errors discard, while 429 and server errors ask for a retry.
 * A 415 on a gzip body switches later sends to plain JSON. One shared peer serves all tests, with
 * its routes and the static capability and error state reset before each.
 */
package eu.mc.sync.rest.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.testing.FakePlatform;
import eu.mc.sync.testing.Peer;
import java.io.IOException;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InteractionBatchServiceTest {

   /**
    * One small interaction; the 415 on it leaves compression allowed, so this body goes out
    * uncompressed.
    */
   private static final List<InteractionTO> ONE =
         List.of(new InteractionTO("Alex", ZonedDateTime.now(), "message", "hi"));

   private static Peer api;
   private final FakePlatform platform = new FakePlatform();
   private final InteractionBatchService service = new InteractionBatchService(platform,
         JsonUtils.createGson(), new HttpConnectionService(platform), new HttpResponseReader());

   @BeforeAll
   static void startPeer() throws IOException {
      api = Peer.start();
   }

   @BeforeEach
   void reset() {
      api.reset();
      ApiCapabilities.reset();
      ApiErrorState.reset();
   }

   /**
    * Re-stubs the endpoint with the given status and an error body, then sends ONE under the id
    * batch-1.
    */
   private SendOutcome answer(int status) {
      api.on("/v1/messages", status, "{\"error\":\"x\"}");
      return service.sendInteractionBatch(ONE, "batch-1");
   }

   @Test
   void aRefusedTokenDiscardsAndStopsAllFurtherCalls() throws Exception {
      assertEquals(SendOutcome.DISCARD, answer(401));
      FakePlatform.await(platform.logs, "Please set the token in the server config and restart the server.");

      // After the 401 even a 200 stub is never reached: the peer still holds only one request.
      assertEquals(SendOutcome.DISCARD, answer(200));
      assertEquals(1, api.requests("/v1/messages").size());
   }

   @Test
   void forbiddenAndOtherClientErrorsDiscardWhileRateLimitsAndServerErrorsRetry() {
      assertEquals(SendOutcome.DISCARD, answer(403));
      assertEquals(SendOutcome.DISCARD, answer(400));
      assertEquals(SendOutcome.RETRY_LATER, answer(429));
      assertEquals(SendOutcome.RETRY_LATER, answer(503));
      assertEquals(SendOutcome.DELIVERED, answer(200));
      assertEquals("batch-1", api.requests("/v1/messages").get(0).header("X-MCSync-Batch-Id"));
   }

   @Test
   void aRefusedGzipBodyIsRetriedUncompressed() {
      List<InteractionTO> big = Collections.nCopies(20,
            new InteractionTO("Alex", ZonedDateTime.now(), "message", "a chat line long enough to pass the threshold"));
      api.on("/v1/messages", 415, "", TransportHeaders.PROTOCOL, "2");
      assertEquals(SendOutcome.DISCARD, service.sendInteractionBatch(ONE, "small"));
      assertTrue(ApiCapabilities.allowsCompressedRequests());

      // Twenty long lines pass the compression threshold, so this send is gzipped; the 415 makes
      // it a retry and turns compression off.
      assertEquals(SendOutcome.RETRY_LATER, service.sendInteractionBatch(big, "big"));
      api.on("/v1/messages", 200, "");
      assertEquals(SendOutcome.DELIVERED, service.sendInteractionBatch(big, "big"));

      List<Peer.Request> sent = api.requests("/v1/messages");
      assertEquals("gzip", sent.get(1).header("Content-Encoding"));
      assertNull(sent.get(2).header("Content-Encoding"));
      // The recorded bodies must be equal, the first sent gzipped and the retry sent plain.
      assertEquals(sent.get(1).body(), sent.get(2).body());
      assertFalse(ApiCapabilities.allowsCompressedRequests());
   }
}
