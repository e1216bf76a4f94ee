/*
 * Round-trips the transfer objects through the Gson built by JsonUtils, checking the date formats
 * written and read and that an unreadable date fails.
 */
package eu.mc.sync.rest.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.model.rest.InteractionTO;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import org.junit.jupiter.api.Test;

class JsonUtilsTest {

   private final Gson gson = JsonUtils.createGson();

   @Test
   void anInteractionKeepsItsTimestampAsAnIsoString() {
      InteractionTO sent = new InteractionTO("Alex",
            ZonedDateTime.of(2026, 12, 10, 15, 30, 5, 120_000_000, ZoneId.of("Europe/Berlin")), "join", "joined the server");

      String json = gson.toJson(sent);

      // The zoned timestamp is written in ISO form with offset and zone id, and trailing zeros of
      // the fraction are dropped: 120 million nanoseconds become .12.
      assertTrue(json.contains("\"timestamp\":\"2026-12-10T15:30:05.12+01:00[Europe/Berlin]\""), json);
      assertEquals(sent, gson.fromJson(json, InteractionTO.class));
   }

   @Test
   void aDiscordMessageIsReadWithItsCreationTime() {
      DiscordMessageTO read = gson.fromJson("{\"message\":\"hi\",\"created\":\"2026-12-10T15:30:00\"}",
            DiscordMessageTO.class);

      // created carries no zone and is read as a local date-time.
      assertEquals(LocalDateTime.of(2026, 12, 10, 15, 30), read.getCreated());
      DiscordMessageTO again = gson.fromJson(gson.toJson(read), DiscordMessageTO.class);
      assertEquals("hi", again.getMessage());
      assertEquals(read.getCreated(), again.getCreated());
      // An unreadable creation time must raise JsonParseException rather than yield an object.
      assertThrows(JsonParseException.class,
            () -> gson.fromJson("{\"created\":\"yesterday\"}", DiscordMessageTO.class));
   }
}
