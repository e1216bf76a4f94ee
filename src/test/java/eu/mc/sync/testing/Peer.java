/*
 * Starts an HTTP server on a loopback port that the system picks, then sets mcsync.api and
 * mcsync.modrinth to its /v1 and /v2 prefixes. handle un-gzips and stores each request before it
 * chooses a route, so requests and await also see calls that were answered 404. Tests register
 * routes with on and clear them with reset between cases. Both collections are shared with the
 * server's worker threads.
 */
package eu.mc.sync.testing;

import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * An HTTP peer on loopback that records each request and answers per path.
 * Unknown paths get 404. {@link #start()} points the mod's API and Modrinth
 * addresses at it, so it must run before the mod's classes read them.
 */
public final class Peer {

   /**
    * headers is the exchange's own Headers object, and header gives only the first value of a
    * name, or null when the name is absent.
    */
   public record Request(String method, String path, String query, Headers headers, String body) {
      public String header(String name) {
         return headers.getFirst(name);
      }
   }

   public interface Route {
      void answer(HttpExchange exchange, Request request) throws IOException;
   }

   /**
    * The server's worker threads add to this list while the test thread streams over it in
    * requests and await.
    */
   private final List<Request> requests = new CopyOnWriteArrayList<>();
   private final Map<String, Route> routes = new ConcurrentHashMap<>();
   private String base;

   public static Peer start() throws IOException {
      Peer peer = new Peer();
      HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      // A cached pool runs exchanges on separate threads, so a route that blocks does not hold up
      // the next request.
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", peer::handle);
      server.start();
      peer.base = "http://localhost:" + server.getAddress().getPort();
      // Routes therefore carry the prefix, as in /v2/project/minecraft-sync/version.
      System.setProperty("mcsync.api", peer.base + "/v1");
      System.setProperty("mcsync.modrinth", peer.base + "/v2");
      return peer;
   }

   public String base() {
      return base;
   }

   /** Answers the path, or every path below it when it ends with a slash. */
   public void on(String path, Route route) {
      routes.put(path, route);
   }

   /**
    * headers alternate name and value, so an odd count fails with an index error when a request
    * arrives.
    */
   public void on(String path, int status, String body, String... headers) {
      on(path, (exchange, request) -> reply(exchange, status, body, headers));
   }

   public static void reply(HttpExchange exchange, int status, String body, String... headers) throws IOException {
      for (int i = 0; i < headers.length; i += 2) {
         exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      // For HttpExchange, -1 means no body follows and 0 would mean a chunked body of unknown
      // length, so an empty 404 sends -1.
      exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   /** Forgets the requests and routes so far. */
   public void reset() {
      requests.clear();
      routes.clear();
   }

   public List<Request> requests(String path) {
      return requests.stream().filter(request -> request.path().equals(path)).collect(Collectors.toList());
   }

   /** Waits up to ten seconds for {@code count} requests to the path. */
   public List<Request> await(String path, int count) throws InterruptedException {
      // Checks 100 times with 100 ms sleeps between tries. At least count requests passes, so
      // extra requests do not fail the wait.
      for (int i = 0; i < 100; i++) {
         List<Request> seen = requests(path);
         if (seen.size() >= count) {
            return seen;
         }
         Thread.sleep(100);
      }
      return fail("expected " + count + " requests to " + path + ", got " + requests(path));
   }

   private void handle(HttpExchange exchange) throws IOException {
      InputStream in = exchange.getRequestBody();
      if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
         in = new GZIPInputStream(in);
      }
      String path = exchange.getRequestURI().getPath();
      // URI.getQuery returns the decoded query, so tests compare it unescaped. The body is read
      // whole before any route runs.
      Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getQuery(),
            exchange.getRequestHeaders(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
      requests.add(request);
      // Takes the exact path first, else the path cut after its last slash: /v2/a/version falls
      // back to /v2/a/, and /mc-sync.jar falls back to /. No higher folder is tried.
      Route route = routes.getOrDefault(path, routes.get(path.substring(0, path.lastIndexOf('/') + 1)));
      if (route == null) {
         reply(exchange, 404, "");
      } else {
         route.answer(exchange, request);
      }
   }
}
