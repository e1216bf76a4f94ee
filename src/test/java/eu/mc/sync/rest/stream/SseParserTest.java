/*
 * Feeds SseParser one line at a time to check how data lines join, how a blank line ends an event,
 * and what is skipped.
 */
package eu.mc.sync.rest.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SseParserTest {

   private final SseParser parser = new SseParser();

   @Test
   void joinsDataLinesAndEndsTheEventOnABlankLine() {
      assertNull(parser.feed("id: 7"));
      assertNull(parser.feed("data: {\"a\":"));
      // No space after the colon, so nothing is stripped; the two values join with a newline.
      assertNull(parser.feed("data:1}"));
      assertEquals("{\"a\":\n1}", parser.feed(""));
      assertNull(parser.feed(""), "the next blank line starts from nothing");
   }

   @Test
   void skipsCommentsAndEventsWithoutData() {
      assertNull(parser.feed(": keep-alive"));
      assertNull(parser.feed("event: heartbeat"));
      assertNull(parser.feed(""));
      assertNull(parser.feed("data: next"));
      assertEquals("next", parser.feed(""));
   }
}
