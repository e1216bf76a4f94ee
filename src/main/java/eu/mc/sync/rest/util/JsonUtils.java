/*
 * Builds a Gson whose ZonedDateTime and LocalDateTime values travel as ISO-8601 strings.
 * createGson registers one adapter per type, each built by iso from a formatter used when writing
 * and a parse function used when reading. nullSafe wraps each adapter, so a JSON null becomes a
 * Java null and back without ever reaching format or parse.
 */
package eu.mc.sync.rest.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.TemporalAccessor;
import java.util.function.Function;

/**
 * The Gson used against the API. Plain Gson cannot reach into java.time on
 * Java 17, so date-times are written and read as ISO-8601 strings.
 */
public final class JsonUtils {

   private JsonUtils() {
   }

   /**
    * Returns a new instance on each call; all types other than the two date-times keep Gson's
    * default handling.
    */
   public static Gson createGson() {
      return new GsonBuilder()
            .registerTypeAdapter(ZonedDateTime.class,
                  iso(DateTimeFormatter.ISO_ZONED_DATE_TIME, ZonedDateTime::parse))
            .registerTypeAdapter(LocalDateTime.class,
                  iso(DateTimeFormatter.ISO_LOCAL_DATE_TIME, LocalDateTime::parse))
            .create();
   }

   private static <T extends TemporalAccessor> TypeAdapter<T> iso(final DateTimeFormatter format,
                                                                  final Function<String, T> parse) {
      return new TypeAdapter<T>() {
         @Override
         public void write(final JsonWriter out, final T value) throws IOException {
            out.value(format.format(value));
         }

         @Override
         public T read(final JsonReader in) throws IOException {
            // nextString also accepts a JSON number and returns its text, which then fails in
            // parse and is reported below.
            final String text = in.nextString();
            try {
               return parse.apply(text);
            } catch (final DateTimeParseException e) {
               // A text that does not parse surfaces as Gson's own JsonParseException, carrying
               // the offending text in the message and the parse error as its cause.
               throw new JsonParseException("Not an ISO-8601 date-time: " + text, e);
            }
         }
      }.nullSafe();
   }
}
