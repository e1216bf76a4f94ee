/*
 * An immutable pair of player name and chat text, compared and hashed by both fields, so two
 * events with the same name and text count as one key in sets and maps; either field may be null
 * without breaking equals or hashCode.
 */
package eu.mc.sync.logic.model.chat;

import java.util.Objects;

public final class ChatEvent {
  private final String playerName;
  private final String message;

  public ChatEvent(String playerName, String message) {
    this.playerName = playerName;
    this.message = message;
  }

  public String getPlayerName() {
    return playerName;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // The pattern test is false for null, so equals(null) gives false without a separate check.
    if (!(other instanceof ChatEvent that)) {
      return false;
    }
    return Objects.equals(playerName, that.playerName) && Objects.equals(message, that.message);
  }

  @Override
  public int hashCode() {
    return Objects.hash(playerName, message);
  }

  @Override
  public String toString() {
    return "ChatEvent[playerName=" + playerName + ", message=" + message + "]";
  }
}
