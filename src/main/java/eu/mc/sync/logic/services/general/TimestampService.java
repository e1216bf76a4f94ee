/*
 * Supplies the current date and time in the system default time zone for stamping events.
 */
package eu.mc.sync.logic.services.general;

import java.time.ZonedDateTime;

public class TimestampService {
    public static ZonedDateTime get() {
        return ZonedDateTime.now();
    }
}
