/*
 * Immutable value object pairing a player name with the text of a death message. equals and
 * hashCode use the same two fields, so equal events always produce the same hash.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

public final class PlayerDeathEvent {
  private final String playerName;
  private final String deathMessage;

  public PlayerDeathEvent(String playerName, String deathMessage) {
    this.playerName = playerName;
    this.deathMessage = deathMessage;
  }

  public String getPlayerName() {
    return playerName;
  }

  public String getDeathMessage() {
    return deathMessage;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof PlayerDeathEvent that)) {
      return false;
    }
    // Objects.equals treats two nulls as equal, so two events whose messages are both null still
    // match when their names do.
    return Objects.equals(playerName, that.playerName)
        && Objects.equals(deathMessage, that.deathMessage);
  }

  @Override
  public int hashCode() {
    return Objects.hash(playerName, deathMessage);
  }

  @Override
  public String toString() {
    return "PlayerDeathEvent[playerName=" + playerName + ", deathMessage=" + deathMessage + "]";
  }
}
