/*
 * Immutable value object recording that a player completed an advancement. Equality, hashing and
 * the string form all come from the player name and the advancement key, so two events with the
 * same name and key compare equal and land in the same hash bucket.
 */
package eu.mc.sync.logic.model.player;

import java.util.Objects;

public final class PlayerAdvancementDoneEvent {
  private final String playerName;
  private final String advancementKey;

  public PlayerAdvancementDoneEvent(String playerName, String advancementKey) {
    this.playerName = playerName;
    this.advancementKey = advancementKey;
  }

  public String getPlayerName() {
    return playerName;
  }

  public String getAdvancementKey() {
    return advancementKey;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // The pattern match rejects null and every other type, and since the class is final no
    // subclass can make equality asymmetric.
    if (!(other instanceof PlayerAdvancementDoneEvent that)) {
      return false;
    }
    return Objects.equals(playerName, that.playerName)
        && Objects.equals(advancementKey, that.advancementKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(playerName, advancementKey);
  }

  @Override
  public String toString() {
    return "PlayerAdvancementDoneEvent[playerName=" + playerName + ", advancementKey="
        + advancementKey + "]";
  }
}
