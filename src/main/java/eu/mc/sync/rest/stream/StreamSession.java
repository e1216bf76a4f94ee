package eu.mc.sync.rest.stream;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.mc.sync.logic.model.rest.StreamEventTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.ApiCapabilities;
import eu.mc.sync.rest.service.ApiEndpoints;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * One connection: open it, read it line by line, log how it ended.
 *
 * Knows nothing about reconnecting, timing, or locking -- that is the
 * caller's business.
 */
public final class StreamSession {

   private static final String STREAM_ADDRESS = ApiEndpoints.STREAM;

   private final PlatformAdapter platform;
   private final Gson gson;
   private final HttpConnectionService connections;
   private final HttpResponseReader responseReader;
   private final DiscordMessageDispatcher dispatcher;
   private final StreamCursor cursor;
   private final RemoteCommandService commands;

   /**
    * The current connection, kept so close() can pull the plug.
    *
    * Set by open(); null again once close() has run.
    * Volatile because open() and close() never run on the same thread.
    */
   private volatile HttpURLConnection connection;

   public StreamSession(final PlatformAdapter platform, final Gson gson,
                        final HttpConnectionService connections,
                        final HttpResponseReader responseReader,
                        final DiscordMessageDispatcher dispatcher,
                        final StreamCursor cursor, final RemoteCommandService commands) {
      this.platform = platform;
      this.gson = gson;
      this.connections = connections;
      this.responseReader = responseReader;
      this.dispatcher = dispatcher;
      this.cursor = cursor;
      this.commands = commands;
   }

   /**
    * Opens the stream and says how it went, without reading the body.
    *
    * Split out from readUntilClosed() so the connection is held while reading
    * -- that is what makes close() able to interrupt a read by yanking the
    * socket away.
    */
   public SessionOutcome open() throws IOException {
      this.connection = this.connections.createStreamConnection(this.url(),
            this.cursor.lastEventId());
      final int responseCode = this.connection.getResponseCode();
      final SessionOutcome outcome = SessionOutcome.of(responseCode);

      if (outcome != SessionOutcome.CONNECTED) {
         this.logRejection(responseCode, outcome);
      }

      return outcome;
   }

   /**
    * Blocks reading events until the server closes, the stream breaks, or
    * keepReading turns false.
    *
    * The last of those is the tidy way out; close() is the immediate one, and
    * a broken stream lets its IOException escape.
    */
   public void readUntilClosed(final BooleanSupplier keepReading) throws IOException {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(
            this.connection.getInputStream(), StandardCharsets.UTF_8));

      try {
         final SseParser parser = new SseParser();
         String line;
         while (keepReading.getAsBoolean() && (line = reader.readLine()) != null) {
            final String payload = parser.feed(line);
            if (payload != null) {
               this.handle(payload);
            }
         }
      } finally {
         reader.close();
      }
   }

   /**
    * Drops the connection. Safe to call from any thread, and it is how the
    * stream gets interrupted while it is blocked in a read.
    */
   public void close() {
      final HttpURLConnection open = this.connection;
      this.connection = null;
      if (open != null) {
         open.disconnect();
      }
   }

   private void handle(final String payload) {
      final StreamEventTO event;
      try {
         event = this.gson.fromJson(payload, StreamEventTO.class);
      } catch (final JsonParseException e) {
         this.platform.logSevere("Unreadable event from the stream: " + e.getMessage());
         return;
      }
      if (event == null) {
         return;
      }

      this.cursor.remember(event.getSeq());

      if (event.isHello()) {
         ApiCapabilities.observeHeartbeat(event.getHeartbeatSeconds());
         this.logIfDevMode("Event stream greeted us, protocol " + event.getProtocol());
         return;
      }

      if (event.isMessage()) {
         this.dispatcher.dispatch(event.toDiscordMessage());
         return;
      }

      if (event.isCommand() && this.commands != null) {
         this.commands.submit(event.toServerCommand());
      }
      // Other kinds are skipped silently.
   }

   private void logRejection(final int responseCode, final SessionOutcome outcome) {
      final String body = this.responseReader.drainError(this.connection);

      if (outcome == SessionOutcome.UNAUTHORIZED) {
         this.platform.logSevere("Please set the token in the server config and restart the server.");
         return;
      }
      if (outcome == SessionOutcome.UNSUPPORTED) {
         this.logIfDevMode("The event stream is not available here (HTTP " + responseCode
               + "). Nachrichten werden wie bisher abgefragt.");
         return;
      }
      this.logIfDevMode("Event stream rejected: HTTP " + responseCode + " " + body);
   }

   private URL url() throws IOException {
      try {
         return new URI(STREAM_ADDRESS).toURL();
      } catch (final Exception e) {
         throw new IOException("Invalid stream address: " + STREAM_ADDRESS, e);
      }
   }

   private void logIfDevMode(final String message) {
      if (this.platform.getDevMode()) {
         this.platform.logInfo(message);
      }
   }
}
