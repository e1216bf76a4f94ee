/*
 * Points UpdateService at one Peer shared by all tests and at a FakePlatform that gathers log
 * lines, then waits for the expected line instead of asserting at once. Each test starts from a
 * 1.1.0 release route, and some tests replace it. Whether a jar was fetched is read from the
 * requests that Peer recorded.
 */
package eu.mc.sync.update;

import static eu.mc.sync.update.ModrinthCatalogTest.file;
import static eu.mc.sync.update.ModrinthCatalogTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.testing.FakePlatform;
import eu.mc.sync.testing.Peer;
import java.io.IOException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The update check as McSyncCommon creates it; the build under test is 1.0.0. */
class UpdateServiceTest {

   private static final String VERSIONS = "/v2/project/minecraft-sync/version";

   private static Peer modrinth;
   private final FakePlatform platform = new FakePlatform();
   private final UpdateService service = new UpdateService(platform, JsonUtils.createGson());

   @BeforeAll
   static void startPeer() throws IOException {
      modrinth = Peer.start();
   }

   @BeforeEach
   void reset() {
      // reset drops routes as well as requests, so the VERSIONS route is registered again for
      // every test.
      modrinth.reset();
      modrinth.on(VERSIONS, 200, "[" + version("1.1.0", "release", file("mc-sync-1.1.0.jar", true, "AA")) + "]");
   }

   @Test
   void notifyReportsANewerReleaseAndDownloadsNothing() throws Exception {
      // checkInBackground takes no mode argument, so the test sets the mode on the platform first.
      platform.updateMode = "notify";
      service.checkInBackground();

      FakePlatform.await(platform.logs, "MC-Sync 1.1.0 is available (installed: 1.0.0). Nothing is being downloaded");
      assertEquals(1, modrinth.requests(VERSIONS).size());
      // A notify check must not request the jar path.
      assertTrue(modrinth.requests("/mc-sync-1.1.0.jar").isEmpty());
   }

   @Test
   void offNeverLooks() throws Exception {
      platform.updateMode = "off";
      service.checkInBackground();
      // An absent request cannot be awaited, so the test sleeps a fixed 300 ms before checking
      // that none arrived.
      Thread.sleep(300);
      assertTrue(modrinth.requests(VERSIONS).isEmpty());
   }

   @Test
   void anOlderOrEqualReleaseIsUpToDate() throws Exception {
      modrinth.on(VERSIONS, 200, "[" + version("1.0.0", "release", file("mc-sync-1.0.0.jar", true, "AA")) + "]");
      service.check(UpdateMode.INSTALL);
      FakePlatform.await(platform.logs, "MC-Sync is up to date (1.0.0)");
   }

   @Test
   void withoutARunningJarTheUpdateCannotBeStaged() throws Exception {
      // The tests run from a class folder, not a jar.
      service.check(UpdateMode.INSTALL);
      FakePlatform.await(platform.logs, "MC-Sync 1.1.0 is available (installed: 1.0.0), but cannot be staged here.");
      assertTrue(modrinth.requests("/mc-sync-1.1.0.jar").isEmpty());
   }

   @Test
   void anUnreachableCatalogIsOnlyAQuietLine() throws Exception {
      // A 503 with an empty body makes the catalog call fail.
      modrinth.on(VERSIONS, 503, "");
      service.check(UpdateMode.NOTIFY);
      FakePlatform.await(platform.logs, "Could not look for updates");
   }
}
