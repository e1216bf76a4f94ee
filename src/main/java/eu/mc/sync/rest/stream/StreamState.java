package eu.mc.sync.rest.stream;

/**
 * Where the event stream stands, as far as anyone outside the connector
 * needs to know.
 */
public enum StreamState {

   /** No token configured, or shut down -- there is nothing to connect to. */
   DISABLED,

   /** Trying to connect. */
   CONNECTING,

   /** A live stream is open and messages arrive as they are sent. */
   CONNECTED,

   /** The server does not offer the stream; polling is still running. */
   UNSUPPORTED,

   /** The token was refused. A new one needs a restart to take effect. */
   UNAUTHORIZED
}
