/*
 * Serves a hand-built Modrinth version list through Peer and checks which entry
 * ModrinthCatalog.findLatest picks, which file and hash it takes, and which query it sends.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.JsonParser;
import eu.mc.sync.rest.util.JsonUtils;
import eu.mc.sync.testing.Peer;
import org.junit.jupiter.api.Test;

class ModrinthCatalogTest {

   /**
    * Builds one version object. files is an already joined list of file objects and may be empty.
    */
   static String version(String number, String type, String files) {
      return "{\"version_number\":\"" + number + "\",\"version_type\":\"" + type + "\",\"files\":[" + files + "]}";
   }

   /**
    * A null primary or a null sha512 leaves that key out entirely.
    */
   static String file(String name, Boolean primary, String sha512) {
      return "{\"url\":\"http://localhost/" + name + "\",\"filename\":\"" + name + "\""
            + (primary == null ? "" : ",\"primary\":" + primary)
            + (sha512 == null ? "" : ",\"hashes\":{\"sha512\":\"" + sha512 + "\"}") + "}";
   }

   @Test
   void theNewestUsableReleaseIsChosen() throws Exception {
      Peer modrinth = Peer.start();
      // 1.10.0 sits sixth in the list and must still win, so the pick follows ModVersion order,
      // not position. The other entries add a beta, a suffixed number, a missing hash and a
      // version with no files.
      String list = "[" + String.join(",",
            version("1.9.0", "beta", file("beta.jar", true, "AA")),
            version("1.8.0-rc1", "release", file("rc.jar", true, "AA")),
            version("1.7.0", "release", file("nohash.jar", true, null)),
            version("1.6.0", "release", ""),
            version("1.2.0", "release", file("sources.jar", false, "BB") + "," + file("main.jar", true, "CC")),
            version("1.10.0", "release", file("first.jar", null, "DD") + "," + file("second.jar", null, "EE")),
            version("1.4.0", "release", file("older.jar", true, "FF"))) + "]";
      modrinth.on("/v2/project/minecraft-sync/version", 200, list);
      ModrinthCatalog catalog = new ModrinthCatalog(JsonUtils.createGson());

      AvailableUpdate newest = catalog.findLatest("forge", "1.21.8");

      assertEquals("1.10.0", newest.getVersion().toString());
      // Neither file of 1.10.0 is marked primary and the first one is taken. Its hash DD comes
      // back lowercased.
      assertEquals("first.jar", newest.getFileName());
      assertEquals("dd", newest.getSha512());
      Peer.Request request = modrinth.requests("/v2/project/minecraft-sync/version").get(0);
      // Peer stores the decoded query, so the brackets and quotes appear unescaped.
      assertEquals("loaders=[\"forge\"]&game_versions=[\"1.21.8\"]", request.query());

      // For a single version, the file marked primary wins over the earlier non-primary one.
      AvailableUpdate primary = ModrinthCatalog.toUpdate(JsonParser.parseString(
            version("1.2.0", "release", file("sources.jar", false, "BB") + "," + file("main.jar", true, "CC"))));
      assertEquals("main.jar", primary.getFileName());

      // With only an alpha left on the route nothing is usable, and findLatest returns null.
      modrinth.on("/v2/project/minecraft-sync/version", 200, "[" + version("2.0.0", "alpha", file("a.jar", true, "AA")) + "]");
      assertNull(catalog.findLatest("forge", "1.21.8"));
   }
}
