/*
 * Checks the retry cycle of BatchService against a peer that always answers 503. The first send, a
 * tick inside the backoff, forced retries up to MAX_ATTEMPTS and the give-up log are traced. The
 * next queued event must then start a new batch with a new id.
 */
package eu.mc.sync.logic.services.batch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.rest.DiscordApi;
import eu.mc.sync.testing.FakePlatform;
import eu.mc.sync.testing.Peer;
import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.List;
import org.junit.jupiter.api.Test;

class BatchServiceTest {

   /** Skips the backoff wait of the batch that awaits its retry. */
   private static void makeRetryDue(BatchService service) throws Exception {
      // Reflection is needed because pending is private, so this helper depends on that field
      // name.
      Field pending = BatchService.class.getDeclaredField("pending");
      pending.setAccessible(true);
      ((PendingBatch) pending.get(service)).retryAfter(0, 0);
   }

   @Test
   void aFailedBatchIsRetriedUnderItsIdUntilMaxAttemptsThenGivenUp() throws Exception {
      Peer api = Peer.start();
      api.on("/v1/messages", 503, "");
      FakePlatform platform = new FakePlatform();
      BatchService service = new BatchService(new DiscordApi(platform), platform);

      service.queueInteraction(new InteractionTO("Alex", ZonedDateTime.now(), "join", "joined the server"));
      service.tick();
      // This tick falls inside the backoff, so the request count stays at one.
      service.tick();
      assertEquals(1, api.requests("/v1/messages").size(), "not retried before the backoff is over");
      // Attempts two to MAX_ATTEMPTS each need the delay cleared first; with the five attempts
      // named in the awaited log, that is four more sends.
      for (int attempt = 2; attempt <= BatchService.MAX_ATTEMPTS; attempt++) {
         makeRetryDue(service);
         service.tick();
      }
      FakePlatform.await(platform.logs, "gave up on 1 events after 5 attempts");

      service.queueInteraction(new InteractionTO("Alex", ZonedDateTime.now(), "leave", "left the server"));
      service.tick();
      List<Peer.Request> sent = api.requests("/v1/messages");
      assertEquals(BatchService.MAX_ATTEMPTS + 1, sent.size());
      // sent holds MAX_ATTEMPTS sends of the failed batch, then one of the new batch; every retry
      // repeats the first id and body, and the last send carries a different id.
      for (Peer.Request retry : sent.subList(1, BatchService.MAX_ATTEMPTS)) {
         assertEquals(sent.get(0).header("X-MCSync-Batch-Id"), retry.header("X-MCSync-Batch-Id"));
         assertEquals(sent.get(0).body(), retry.body());
      }
      assertNotEquals(sent.get(0).header("X-MCSync-Batch-Id"), sent.get(BatchService.MAX_ATTEMPTS).header("X-MCSync-Batch-Id"));
   }
}
