package eu.mc.sync.update;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import eu.mc.sync.rest.util.UserAgent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Finds the newest MC-Sync release for this server's loader and Minecraft
 * version on Modrinth, and downloads it.
 */
public final class ModrinthCatalog {

   /** Not a secret -- the project's URL slug. */
   static final String PROJECT_SLUG = "minecraft-sync";

   static final String API_BASE = System.getProperty("mcsync.modrinth", "https://api.modrinth.com/v2");

   private static final String RELEASE = "release";

   private static final int CONNECT_TIMEOUT_MS = 10_000;
   private static final int READ_TIMEOUT_MS = 20_000;

   /**
    * A backstop on the download size, so a hostile or broken endpoint cannot
    * fill memory.
    */
   static final int MAX_JAR_BYTES = 32 * 1024 * 1024;

   private final Gson gson;

   public ModrinthCatalog(final Gson gson) {
      this.gson = gson;
   }

   /**
    * Asks Modrinth which release matters.
    *
    * Filtered on loader and game version so we never see a build we could not
    * run anyway -- that filtering is Modrinth's job, not something done here
    * after the fact.
    *
    * Returns the newest release found, whatever version it is. Deciding
    * whether it is actually newer than what is running is the caller's
    * business.
    */
   public AvailableUpdate findLatest(final String loader, final String minecraftVersion)
         throws IOException {
      final String url = API_BASE + "/project/" + PROJECT_SLUG + "/version"
            + "?loaders=" + encodeJsonArray(loader)
            + "&game_versions=" + encodeJsonArray(minecraftVersion);

      final JsonArray versions = this.readArray(url);

      AvailableUpdate newest = null;
      for (final JsonElement element : versions) {
         final AvailableUpdate candidate = toUpdate(element);
         if (candidate == null) {
            continue;
         }
         if (newest == null || candidate.getVersion().isNewerThan(newest.getVersion())) {
            newest = candidate;
         }
      }
      return newest;
   }

   /**
    * Downloads the release jar into memory.
    */
   public byte[] download(final AvailableUpdate update) throws IOException {
      final HttpURLConnection connection = this.open(update.getDownloadUrl());
      try {
         final int responseCode = connection.getResponseCode();
         if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Modrinth antwortete beim Herunterladen mit HTTP " + responseCode);
         }
         return readAll(connection.getInputStream());
      } finally {
         connection.disconnect();
      }
   }

   private JsonArray readArray(final String url) throws IOException {
      final HttpURLConnection connection = this.open(url);
      try {
         final int responseCode = connection.getResponseCode();
         if (responseCode != HttpURLConnection.HTTP_OK) {
            throw new IOException("Modrinth antwortete mit HTTP " + responseCode);
         }

         final InputStreamReader reader = new InputStreamReader(
               connection.getInputStream(), StandardCharsets.UTF_8);
         try {
            return this.gson.fromJson(reader, JsonArray.class);
         } catch (final JsonParseException e) {
            throw new IOException("Modrinth antwortete unlesbar: " + e.getMessage(), e);
         } finally {
            reader.close();
         }
      } finally {
         connection.disconnect();
      }
   }

   /**
    * Pulls one version out of the JSON, or null if it is not usable.
    *
    * Prereleases and weird versions are skipped rather than failed on: a beta
    * tag in the feed must not take the whole check down with it.
    */
   static AvailableUpdate toUpdate(final JsonElement element) {
      if (element == null || !element.isJsonObject()) {
         return null;
      }
      final JsonObject version = element.getAsJsonObject();

      // Only full releases; betas and alphas are skipped.
      if (!RELEASE.equals(stringOrNull(version, "version_type"))) {
         return null;
      }

      final ModVersion number = ModVersion.parse(stringOrNull(version, "version_number"));
      if (number == null) {
         return null;
      }

      final JsonObject file = primaryFile(version);
      if (file == null) {
         return null;
      }

      final String url = stringOrNull(file, "url");
      final String fileName = stringOrNull(file, "filename");
      final String sha512 = hash(file);

      if (url == null || fileName == null || sha512 == null) {
         return null;
      }

      return new AvailableUpdate(number, fileName, url, sha512.toLowerCase(Locale.ROOT));
   }

   private static JsonObject primaryFile(final JsonObject version) {
      final JsonElement files = version.get("files");
      if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) {
         return null;
      }

      final JsonArray array = files.getAsJsonArray();
      for (final JsonElement element : array) {
         if (!element.isJsonObject()) {
            continue;
         }
         final JsonElement primary = element.getAsJsonObject().get("primary");
         if (primary != null && !primary.isJsonNull() && primary.getAsBoolean()) {
            return element.getAsJsonObject();
         }
      }

      // Nothing marked primary: take the first file.
      final JsonElement first = array.get(0);
      return first.isJsonObject() ? first.getAsJsonObject() : null;
   }

   private static String hash(final JsonObject file) {
      final JsonElement hashes = file.get("hashes");
      if (hashes == null || !hashes.isJsonObject()) {
         return null;
      }
      return stringOrNull(hashes.getAsJsonObject(), "sha512");
   }

   private static String stringOrNull(final JsonObject object, final String field) {
      final JsonElement element = object.get(field);
      if (element == null || element.isJsonNull()) {
         return null;
      }
      final String value = element.getAsString();
      return value == null || value.trim().isEmpty() ? null : value.trim();
   }

   private static String encodeJsonArray(final String value) throws IOException {
      return URLEncoder.encode("[\"" + value + "\"]", StandardCharsets.UTF_8.name());
   }

   private HttpURLConnection open(final String url) throws IOException {
      final HttpURLConnection connection;
      try {
         connection = (HttpURLConnection) new URI(url).toURL().openConnection();
      } catch (final URISyntaxException e) {
         throw new IOException("Ungueltige Adresse: " + url, e);
      }

      connection.setRequestMethod("GET");
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", UserAgent.value());
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      connection.setInstanceFollowRedirects(true);
      return connection;
   }

   private static byte[] readAll(final InputStream stream) throws IOException {
      try {
         final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         final byte[] chunk = new byte[8192];
         int read;
         while ((read = stream.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > MAX_JAR_BYTES) {
               throw new IOException("The response is larger than " + MAX_JAR_BYTES + " bytes");
            }
         }
         return buffer.toByteArray();
      } finally {
         stream.close();
      }
   }
}
