package eu.mc.sync.rest.stream;

/**
 * The sequence number of the last event seen on the stream.
 *
 * Sending it back lets the server cut a reconnect short instead of re-sending
 * the whole queue. It lives in memory only and is lost on restart.
 */
public final class StreamCursor {

   private volatile String lastEventId;

   /** The value for the Last-Event-ID header; null on the first connect. */
   public String lastEventId() {
      return lastEventId;
   }

   /**
    * Remembers the seq a frame arrived with. Frames without one do not move
    * the cursor.
    */
   public void remember(final Long seq) {
      if (seq != null) {
         this.lastEventId = String.valueOf(seq);
      }
   }
}
