/*
 * Drives the Forge entrypoint through a start and a stop against a local peer. The starting event
 * must write a default config into the temporary game directory. A login followed by the stopping
 * event must deliver the queued join to the batch path with the bearer token.
 */
package eu.mc.sync.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.testing.Peer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as Forge joins it; the token comes from MC_SYNC_TOKEN, set by the build. */
class ForgeEntrypointTest {

   @TempDir
   Path game;

   @Test
   void theStartWritesTheConfigAndTheStopSendsTheQueuedJoin() throws Exception {
      // Both paths answer 200, the poll with an empty list, so whatever the entrypoint starts
      // finds nothing to relay and no send fails.
      Peer api = Peer.start();
      api.on("/v1/message", 200, "[]");
      api.on("/v1/messages", 200, "");
      // Set before the entrypoint is built, so the config file lands inside the temporary
      // directory read below.
      FMLPaths.setGameDir(game);

      new ForgeEntrypoint();
      ServerStartingEvent.BUS.post(new ServerStartingEvent(new MinecraftServer()));

      String config = Files.readString(game.resolve("config/mc-sync.properties"));
      assertTrue(config.startsWith("#MC-Sync configuration."), config);
      for (String line : new String[] {"api.token=YOUR_API_TOKEN", "dev.mode=false", "update.mode=install",
            "commands.mode=whitelist", "commands.allow="}) {
         assertTrue(config.contains(line), line);
      }

      PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(new ServerPlayer("Alex")));
      ServerStoppingEvent.BUS.post(new ServerStoppingEvent());

      // The batch is awaited only after the stop, which checks that the shutdown delivers the join
      // queued by the login.
      Peer.Request batch = api.await("/v1/messages", 1).get(0);
      assertEquals("Bearer test-token", batch.header("Authorization"));
      assertTrue(batch.body().contains("\"username\":\"Alex\""), batch.body());
      assertTrue(batch.body().contains("\"interactionType\":\"join\""), batch.body());
   }
}
