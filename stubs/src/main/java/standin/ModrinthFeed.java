// Stand-in, not Modrinth, which cannot be reached here: lists the jars of a release
// folder as MC-Sync versions, read from each jar's own mcsync-build.properties, and
// serves them for download.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class ModrinthFeed {

    private final Path releases;

    /** @param releases the folder of release jars, or null for none */
    ModrinthFeed(Path releases) {
        this.releases = releases;
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            // Any project id or slug gets the same list here; Modrinth answers 404 for a project
            // it does not know.
            if (path.matches("/v2/project/[^/]+/version")) {
                versions(exchange);
            } else if (path.startsWith("/v2/files/") && releases != null) {
                download(exchange, Paths.get(path.substring("/v2/files/".length())).getFileName().toString());
            } else {
                RelayApi.reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    /** The releases whose loader and Minecraft version the query asks for. */
    private void versions(HttpExchange exchange) throws IOException {
        Map<String, JsonArray> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                query.put(parts[0], JsonParser.parseString(URLDecoder.decode(parts[1], StandardCharsets.UTF_8)).getAsJsonArray());
            }
        }
        JsonArray list = new JsonArray();
        for (Path jar : jars()) {
            Properties build = new Properties();
            try (JarFile file = new JarFile(jar.toFile())) {
                JarEntry entry = file.getJarEntry("mcsync-build.properties");
                if (entry == null) {
                    continue;
                }
                try (InputStream in = file.getInputStream(entry)) {
                    build.load(in);
                }
            }
            String loader = build.getProperty("loader");
            String minecraft = build.getProperty("minecraft");
            if (!matches(query.get("loaders"), loader) || !matches(query.get("game_versions"), minecraft)) {
                continue;
            }
            String name = jar.getFileName().toString();
            JsonObject hashes = new JsonObject();
            // Only sha512 is given here; Modrinth's file hashes also carry sha1, and its file
            // entries have a size as well.
            hashes.addProperty("sha512", sha512(Files.readAllBytes(jar)));
            JsonObject file = new JsonObject();
            // Downloads point back at this server's own /v2/files path over plain http, while
            // Modrinth's file URLs lead to its CDN.
            file.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/v2/files/"
                    + URLEncoder.encode(name, StandardCharsets.UTF_8));
            file.addProperty("filename", name);
            file.addProperty("primary", true);
            file.add("hashes", hashes);
            JsonObject version = new JsonObject();
            version.addProperty("version_number", build.getProperty("version"));
            // Every jar is listed as a release here, whereas Modrinth also serves beta and alpha
            // versions.
            version.addProperty("version_type", "release");
            version.add("loaders", array(loader));
            version.add("game_versions", array(minecraft));
            JsonArray files = new JsonArray();
            files.add(file);
            version.add("files", files);
            list.add(version);
        }
        System.out.println("[Modrinth] Versions for " + query.get("loaders") + " " + query.get("game_versions") + ": "
                + list.asList().stream().map(v -> v.getAsJsonObject().get("version_number").getAsString())
                        .collect(Collectors.joining(", ")));
        RelayApi.reply(exchange, 200, list.toString());
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        Path jar = releases.resolve(name);
        if (!Files.isRegularFile(jar)) {
            RelayApi.reply(exchange, 404, "{\"error\":\"no such file\"}");
            return;
        }
        System.out.println("[Modrinth] Download of " + name);
        byte[] bytes = Files.readAllBytes(jar);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private List<Path> jars() throws IOException {
        if (releases == null) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(releases)) {
            return files.filter(file -> file.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
        }
    }

    private static boolean matches(JsonArray wanted, String value) {
        return wanted == null || (value != null && wanted.contains(new JsonPrimitive(value)));
    }

    private static JsonArray array(String value) {
        JsonArray array = new JsonArray();
        array.add(value);
        return array;
    }

    private static String sha512(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
