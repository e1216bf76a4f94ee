/*
 * A message text with its creation time, readable only through getters; the empty constructor
 * leaves both null for a mapper such as Gson to fill by reflection.
 */
package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;

public final class DiscordMessageTO {
  private String message;
  private LocalDateTime created;

  public DiscordMessageTO() {
  }

  public DiscordMessageTO(String message, LocalDateTime created) {
    this.message = message;
    this.created = created;
  }

  public String getMessage() {
    return message;
  }

  public LocalDateTime getCreated() {
    return created;
  }
}
