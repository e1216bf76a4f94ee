package eu.mc.sync.rest.stream;

/**
 * What the connect attempt taught us about the stream.
 *
 * The status code is the whole story.
 */
public enum SessionOutcome {

   /** The server agreed to keep talking; read the body to the end. */
   CONNECTED,

   /**
    * The token was refused.
    *
    * Nothing has changed since startup, so trying again is pointless.
    */
   UNAUTHORIZED,

   /**
    * The server has no such stream.
    *
    * Trying again does not help; the polling pull stays the only way
    * messages arrive.
    */
   UNSUPPORTED,

   /**
    * Something else went wrong -- a 5xx, a 400, an overloaded proxy.
    *
    * Worth retrying, since the server may well answer the next attempt.
    */
   REJECTED;

   /** Maps the status code to an outcome. */
   public static SessionOutcome of(final int responseCode) {
      if (responseCode == 200) {
         return CONNECTED;
      }
      if (responseCode == 401) {
         return UNAUTHORIZED;
      }
      if (responseCode == 404 || responseCode == 405 || responseCode == 406
            || responseCode == 415 || responseCode == 501) {
         return UNSUPPORTED;
      }
      return REJECTED;
   }

   /** Only a real decision stops the loop; everything else may recover. */
   public boolean worthRetrying() {
      return this == CONNECTED || this == REJECTED;
   }
}
