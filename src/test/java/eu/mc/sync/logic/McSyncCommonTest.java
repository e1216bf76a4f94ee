/*
 * Runs the relay jobs through McSyncCommon against one shared loopback peer and checks what
 * reaches the API and what the fake platform records. Before each test the peer's routes and
 * recorded requests are reset, along with the static capability and error state. The message and
 * batch paths are then stubbed with empty successes and a fresh McSyncCommon is built; shutdown
 * runs after each test. The tests cover batching of game events, stream delivery across a
 * reconnect, polling when the stream is refused, and commands under the whitelist mode.
 */
package eu.mc.sync.logic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiErrorState;
import eu.mc.sync.testing.FakePlatform;
import eu.mc.sync.testing.Peer;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The relay jobs through McSyncCommon, as the mod joins them, against a peer on loopback. */
class McSyncCommonTest {

   /**
    * One Discord message as the API serves it, returned by the first poll only in the polling
    * test.
    */
   private static final String HI = "{\"message\":\"Hi from Discord\",\"created\":\"2026-12-10T15:00:00\"}";

   /**
    * Static, so one peer serves every test; the per-test reset keeps stubs and recorded requests
    * from leaking from one test into the next.
    */
   private static Peer api;
   private final FakePlatform platform = new FakePlatform();
   private McSyncCommon common;

   @BeforeAll
   static void startPeer() throws IOException {
      api = Peer.start();
   }

   @BeforeEach
   void start() {
      api.reset();
      // ApiCapabilities and ApiErrorState are static, so without these resets what one test taught
      // them about the peer would change how the next one behaves.
      ApiCapabilities.reset();
      ApiErrorState.reset();
      api.on("/v1/message", 200, "[]");
      api.on("/v1/messages", 200, "");
      common = new McSyncCommon(platform);
   }

   @AfterEach
   void stop() {
      common.shutdown();
   }

   @Test
   void gameEventsGoToDiscordInABatch() throws Exception {
      common.init();
      common.onJoin(new PlayerJoinEvent("Alex"));
      common.onQuit(new PlayerQuitEvent("Steve"));
      common.onDeath(new PlayerDeathEvent("Alex", "Alex fell from a high place"));
      common.onChat(new ChatEvent("Alex", "hello"));
      // A recipe advancement; the batch below holds five entries for six calls, so this one is
      // expected to be left out.
      common.onAdvancement(new PlayerAdvancementDoneEvent("Alex", "minecraft:recipes/misc/stick"));
      common.onAdvancement(new PlayerAdvancementDoneEvent("Alex", "minecraft:story/mine_stone"));

      Peer.Request request = api.await("/v1/messages", 1).get(0);
      JsonArray batch = JsonParser.parseString(request.body()).getAsJsonArray();
      assertEquals(5, batch.size(), request.body());
      // Each row is type, username and message in queue order; a quit goes out as leave and the
      // advancement message is its title key, not the raw id.
      String[][] expected = {{"join", "Alex", "joined the server"}, {"leave", "Steve", "left the server"},
            {"death", "Alex", "Alex fell from a high place"}, {"message", "Alex", "hello"},
            {"advancement", "Alex", "advancements.story.mine_stone.title"}};
      for (int i = 0; i < expected.length; i++) {
         JsonObject interaction = batch.get(i).getAsJsonObject();
         assertEquals(expected[i][0], interaction.get("interactionType").getAsString());
         assertEquals(expected[i][1], interaction.get("username").getAsString());
         assertEquals(expected[i][2], interaction.get("message").getAsString());
      }
      // Every batch must carry the batch id header; its value is not checked here.
      assertTrue(request.header("X-MCSync-Batch-Id") != null);
   }

   @Test
   void aMessageFromTheStreamAppearsOnceInGameChat() throws Exception {
      // The stream sends the message, repeats it, and ends; the reconnect sends it again.
      api.on("/v1/stream", (exchange, request) -> {
         exchange.sendResponseHeaders(200, 0);
         try (OutputStream out = exchange.getResponseBody()) {
            String frame = "data: {\"seq\":1,\"type\":\"message\",\"message\":\"Hi from Discord\","
                  + "\"created\":\"2026-12-10T15:00:00\"}\n\n";
            // A hello frame, the message as seq 1, a comment line, then the same frame again; the
            // comment must be skipped and the repeat must not reach chat.
            out.write(("data: {\"type\":\"hello\",\"protocol\":4,\"heartbeatSeconds\":5}\n\n" + frame + ": hi\n\n" + frame)
                  .getBytes(StandardCharsets.UTF_8));
         }
      });
      common.init();

      // Two opens are awaited because the body ends and the client reconnects; the second open
      // must resume after seq 1 through Last-Event-ID.
      List<Peer.Request> opens = api.await("/v1/stream", 2);
      assertEquals("1", opens.get(1).header("Last-Event-ID"));
      assertEquals("text/event-stream", opens.get(0).header("Accept"));
      // However often the frame arrives over both connections, the message is broadcast exactly
      // once.
      assertEquals(List.of("Hi from Discord"), platform.broadcasts);
   }

   @Test
   void aPolledMessageAppearsInGameChatWhenTheStreamIsRefused() throws Exception {
      AtomicBoolean fetched = new AtomicBoolean();
      // The first poll returns the message and every later one an empty list, so a second
      // broadcast would be a duplicate. The stream has no stub here, and the log awaited below
      // shows it answers 404.
      api.on("/v1/message", (exchange, request) ->
            Peer.reply(exchange, 200, fetched.getAndSet(true) ? "[]" : "[" + HI + "]"));
      common.init();

      FakePlatform.await(platform.broadcasts, "Hi from Discord");
      FakePlatform.await(platform.logs, "The event stream is not available here (HTTP 404)");
      assertEquals(List.of("Hi from Discord"), platform.broadcasts);
   }

   @Test
   void commandsFromDiscordRunWithinTheModeAndReportTheirOutcome() throws Exception {
      // The poll answer announces two pending commands, which the test expects to trigger the
      // fetch from /v1/commands.
      api.on("/v1/message", 200, "[]", "X-MCSync-Pending-Commands", "2");
      api.on("/v1/commands", 200, "[{\"id\":\"c1\",\"command\":\"whitelist add Bob\",\"issuedBy\":\"Ann\"},"
            + "{\"id\":\"c2\",\"command\":\"op Bob\"}]");
      // Stubs the result paths, where each command's outcome is sent under its id, as the awaits
      // below show.
      api.on("/v1/commands/", 200, "");
      common.init();

      JsonObject ok = JsonParser.parseString(api.await("/v1/commands/c1", 1).get(0).body()).getAsJsonObject();
      JsonObject forbidden = JsonParser.parseString(api.await("/v1/commands/c2", 1).get(0).body()).getAsJsonObject();
      assertEquals("ok", ok.get("status").getAsString());
      assertEquals("forbidden", forbidden.get("status").getAsString());
      // op is not permitted in whitelist mode, so it is refused with a reason naming the mode.
      assertEquals("This Minecraft server does not allow 'op' (commands.mode: whitelist).",
            forbidden.get("output").getAsString());
      // Only the permitted command reaches the console; the forbidden one is never executed.
      assertEquals(List.of("whitelist add Bob"), platform.commands);
   }
}
