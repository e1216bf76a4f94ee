/*
 * Entry point for game events. Every handler forwards its event to InteractionService. Join, quit
 * and death first log a line when the platform reports dev mode, while chat and advancement events
 * are passed on without logging.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.logic.model.chat.ChatEvent;
import eu.mc.sync.logic.model.player.PlayerAdvancementDoneEvent;
import eu.mc.sync.logic.model.player.PlayerDeathEvent;
import eu.mc.sync.logic.model.player.PlayerJoinEvent;
import eu.mc.sync.logic.model.player.PlayerQuitEvent;
import eu.mc.sync.logic.services.interaction.InteractionService;
import eu.mc.sync.platform.PlatformAdapter;

public class EventCoordinator {

  private final PlatformAdapter platform;
  private final InteractionService interactionService;

  public EventCoordinator(PlatformAdapter platform, InteractionService interactionService) {
    this.platform = platform;
    this.interactionService = interactionService;
  }

  /**
   * The dev-mode line is logged before forwarding, so it appears even if the interaction service
   * then throws.
   */
  public void handleJoin(PlayerJoinEvent event) {
    logEventIfDevMode("Player " + event.getPlayerName() + " joined the game!");
    interactionService.handleJoin(event);
  }

  public void handleQuit(PlayerQuitEvent event) {
    logEventIfDevMode("Player " + event.getPlayerName() + " left the game!");
    interactionService.handleQuit(event);
  }

  public void handleDeath(PlayerDeathEvent event) {
    logEventIfDevMode("Player " + event.getPlayerName() + " died!");
    interactionService.handleDeath(event);
  }

  public void handleChat(ChatEvent event) {
    interactionService.handleChat(event);
  }

  public void handleAdvancement(PlayerAdvancementDoneEvent event) {
    interactionService.handleAdvancement(event);
  }

  /**
   * The platform is asked for dev mode on every event; the flag is not stored in this object.
   */
  private void logEventIfDevMode(String message) {
    if (platform.getDevMode()) {
      platform.logInfo(message);
    }
  }
}
