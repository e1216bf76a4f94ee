/*
 * Immutable transfer object for one user interaction: who acted, when, what kind of interaction,
 * and the message text. Equality and hashing cover all four fields, so the same user sending the
 * same message of the same type at the same timestamp counts as a duplicate.
 */
package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;
import java.util.Objects;

public final class InteractionTO {
  private final String username;
  private final ZonedDateTime timestamp;
  private final String interactionType;
  private final String message;

  public InteractionTO(String username, ZonedDateTime timestamp, String interactionType,
      String message) {
    this.username = username;
    this.timestamp = timestamp;
    this.interactionType = interactionType;
    this.message = message;
  }

  public String getUsername() {
    return username;
  }

  public ZonedDateTime getTimestamp() {
    return timestamp;
  }

  public String getInteractionType() {
    return interactionType;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof InteractionTO that)) {
      return false;
    }
    // ZonedDateTime equality also compares the offset and zone, so the same instant written in two
    // zones makes two unequal objects.
    return Objects.equals(username, that.username) && Objects.equals(timestamp, that.timestamp)
        && Objects.equals(interactionType, that.interactionType)
        && Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    // Objects.hash accepts null elements, so a missing field does not throw here.
    return Objects.hash(username, timestamp, interactionType, message);
  }

  @Override
  public String toString() {
    return "InteractionTO[username=" + username + ", timestamp=" + timestamp + ", interactionType="
        + interactionType + ", message=" + message + "]";
  }
}
