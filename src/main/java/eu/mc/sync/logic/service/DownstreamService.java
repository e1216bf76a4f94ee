/*
 * Relays Discord messages into the game. start opens the stream and registers fetchOnce as a task
 * that reschedules itself. While the stream is connected, fetchOnce broadcasts a catch-up once per
 * connection and otherwise just checks back every 15 seconds; when the stream is down, it waits
 * for messages and uses the returned value as the next delay.
 */
package eu.mc.sync.logic.service;

import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.DiscordApi;

public class DownstreamService {
  static final int STREAM_IDLE_CHECK_SECONDS = 15;
  private static final long NOTHING_CAUGHT_UP = -1L;

  private final DiscordApi api;
  private final SchedulerService scheduler;
  private long caughtUpForConnection = NOTHING_CAUGHT_UP;

  public DownstreamService(PlatformAdapter platform, DiscordApi api) {
    this.api = api;
    this.scheduler = new SchedulerService(platform);
  }

  public void start() {
    api.startMessageStream();

    scheduler.startMessageFetching(new SchedulerService.SelfSchedulingTask() {
      @Override
      public int runAndSuggestDelaySeconds() {
        return fetchOnce();
      }
    });
  }

  public void shutdown() {
    scheduler.shutdown();

    api.shutdown();
  }

  int fetchOnce() {
    if (api.isMessageStreamConnected()) {
      long connection = api.messageStreamConnectCount();
      // The connect count changes with each connection, so a reconnect triggers exactly one
      // catch-up broadcast.
      if (caughtUpForConnection != connection) {
        api.broadcastMessagesFromDiscord();
        caughtUpForConnection = connection;
      }
      return STREAM_IDLE_CHECK_SECONDS;
    }

    // The reset ensures the next connection triggers a catch-up even if it reports the same count
    // as before.
    caughtUpForConnection = NOTHING_CAUGHT_UP;
    return api.awaitMessagesFromDiscord();
  }
}
