/*
 * Holds a joining player's name; equality and hash rest on that name alone, and a null name is
 * allowed because Objects.equals and Objects.hash accept null.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

public final class PlayerJoinEvent {
  private final String playerName;

  public PlayerJoinEvent(String playerName) {
    this.playerName = playerName;
  }

  public String getPlayerName() {
    return playerName;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof PlayerJoinEvent that)) {
      return false;
    }
    return Objects.equals(playerName, that.playerName);
  }

  @Override
  public int hashCode() {
    // Objects.hash wraps the name in an array, so the result is 31 plus the name's hash (31 for
    // null), not the name's own hashCode.
    return Objects.hash(playerName);
  }

  @Override
  public String toString() {
    return "PlayerJoinEvent[playerName=" + playerName + "]";
  }
}
