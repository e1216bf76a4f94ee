package eu.mc.sync.rest;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.command.RemoteCommandService;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;
import eu.mc.sync.rest.service.CommandService;
import eu.mc.sync.rest.service.HttpConnectionService;
import eu.mc.sync.rest.service.HttpResponseReader;
import eu.mc.sync.rest.service.InteractionBatchService;
import eu.mc.sync.rest.service.MessageService;
import eu.mc.sync.rest.service.SendOutcome;
import eu.mc.sync.rest.service.StreamService;
import eu.mc.sync.rest.util.JsonUtils;

import java.util.List;

/**
 * Facade over the Discord REST API. Delegates to focused services.
 */
public class DiscordApi {

    private final InteractionBatchService interactionBatchService;
    private final MessageService messageService;
    private final StreamService streamService;
    private final RemoteCommandService commandService;

    /**
     * Every service below shares this one Gson instance, connection factory and response reader.
     */
    public DiscordApi(PlatformAdapter platform) {
        Gson gson = JsonUtils.createGson();
        HttpConnectionService connections = new HttpConnectionService(platform);
        HttpResponseReader responseReader = new HttpResponseReader();
        // One dispatcher for both inbound paths, the stream and polling, so a
        // message seen by both appears in game chat only once.
        DiscordMessageDispatcher dispatcher = new DiscordMessageDispatcher(platform);
        // Built before the services below, because the stream forwards command
        // notifications to it.
        this.commandService = new RemoteCommandService(platform,
            new CommandService(platform, gson, connections, responseReader));

        this.interactionBatchService = new InteractionBatchService(platform, gson, connections, responseReader);
        // Polling drains pending commands right after fetching messages.
        this.messageService = new MessageService(platform, gson, connections, responseReader, dispatcher,
            new Runnable() {
                @Override public void run() {
                    // Reads the commandService field when the Runnable runs. The field is assigned
                    // above, so polling never finds it null.
                    commandService.drainPending();
                }
            });
        this.streamService = new StreamService(platform, gson, connections, responseReader, dispatcher,
            commandService);
    }

    /**
     * The outcome tells the caller whether to keep the batch for another attempt or drop it. A
     * null or empty list counts as delivered.
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        return interactionBatchService.sendInteractionBatch(interactions, batchId);
    }

    public int broadcastMessagesFromDiscord() {
        return messageService.broadcastMessagesFromDiscord();
    }

    /**
     * Waits for messages from Discord and returns the seconds until the next call. Should be
     * called from a dedicated worker thread so it never stalls the server tick.
     */
    public int awaitMessagesFromDiscord() {
        return messageService.awaitMessagesFromDiscord();
    }

    /**
     * Starts the live message stream. Runs until {@link #shutdown()}.
     */
    public void startMessageStream() {
        streamService.start();
    }

    public void shutdown() {
        // The stream is stopped first, so it forwards no more command notifications to a command
        // service that is shutting down.
        streamService.stop();
        commandService.shutdown();
    }

    /** true while the live message stream is connected. */
    public boolean isMessageStreamConnected() {
        return streamService.isConnected();
    }

    /** How often this server has opened the stream. */
    public long messageStreamConnectCount() {
        return streamService.connectCount();
    }
}
