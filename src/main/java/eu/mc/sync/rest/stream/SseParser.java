package eu.mc.sync.rest.stream;

/**
 * Reads Server-Sent Events one line at a time.
 *
 * Only the data field matters here: its lines are joined with a newline, and a
 * blank line ends the event. Comments and all other fields are skipped.
 */
public final class SseParser {

   private final StringBuilder data = new StringBuilder();
   private boolean hasData;

   /**
    * Takes one line, without its line break.
    *
    * Returns the event's data when the line ends an event that had any; null
    * otherwise, also while an event is still open.
    */
   public String feed(final String line) {
      if (line.isEmpty()) {
         if (!this.hasData) {
            return null;
         }
         final String event = this.data.toString();
         this.data.setLength(0);
         this.hasData = false;
         return event;
      }
      if (line.startsWith("data:")) {
         final String value = line.substring("data:".length());
         if (this.hasData) {
            this.data.append('\n');
         }
         this.data.append(value.startsWith(" ") ? value.substring(1) : value);
         this.hasData = true;
      }
      return null;
   }
}
