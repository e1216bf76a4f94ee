// Stand-in, not Minecraft: a server with one server thread that runs queued work,
// prints what is broadcast to players and which console commands run.
package net.minecraft.server;

import net.minecraft.network.chat.Component;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class MinecraftServer {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private volatile boolean running = true;

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack();
    }

    /** Queues work for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The server thread: runs queued work until {@link #halt()} has run. */
    public void runServer() throws InterruptedException {
        while (running) {
            try {
                tasks.take().run();
            } catch (RuntimeException e) {
                System.out.println("[Server thread] task failed: " + e);
            }
        }
    }

    public void halt() {
        running = false;
    }

    public static class PlayerList {
        public void broadcastSystemMessage(Component message, boolean overlay) {
            System.out.println("[Chat] " + message.getString());
        }
    }

    public static class Commands {
        public void performPrefixedCommand(CommandSourceStack source, String command) {
            System.out.println("[Console command] " + command);
        }
    }

    public static class CommandSourceStack {
    }
}
