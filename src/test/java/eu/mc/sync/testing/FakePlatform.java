/*
 * Stands in for the server platform in tests. The configuration getters return public fields that
 * a test can change. Each log line, broadcast and console command is appended to a list for tests
 * to inspect, and await polls those lists for text written from other threads.
 */
package eu.mc.sync.testing;

import static org.junit.jupiter.api.Assertions.fail;

import eu.mc.sync.platform.CommandOutcome;
import eu.mc.sync.platform.PlatformAdapter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A platform that records what the mod logs, broadcasts and runs. */
public final class FakePlatform implements PlatformAdapter {

   public String token = "test-token";
   public String updateMode = "off";
   public String commandMode = "whitelist";
   public String allowedCommands = "";
   /**
    * Copy-on-write lists, because the mod's jobs can append from other threads while the test
    * thread iterates.
    */
   public final List<String> logs = new CopyOnWriteArrayList<>();
   public final List<String> broadcasts = new CopyOnWriteArrayList<>();
   public final List<String> commands = new CopyOnWriteArrayList<>();

   @Override
   public String getApiToken() {
      return token;
   }

   @Override
   public void logInfo(String message) {
      logs.add(message);
   }

   @Override
   public void logSevere(String message) {
      // The SEVERE prefix lets a test tell severe lines from info lines in the same list.
      logs.add("SEVERE " + message);
   }

   @Override
   public void broadcast(String message) {
      broadcasts.add(message);
   }

   @Override
   public boolean getDevMode() {
      return true;
   }

   @Override
   public String getUpdateMode() {
      return updateMode;
   }

   @Override
   public String getCommandMode() {
      return commandMode;
   }

   @Override
   public String getAllowedCommands() {
      return allowedCommands;
   }

   @Override
   public CommandOutcome executeConsoleCommand(String command) {
      commands.add(command);
      // Every command is reported as successful, so tests see only the success path of command
      // handling.
      return CommandOutcome.of(true);
   }

   /** Waits up to ten seconds for a line containing the text, in logs or broadcasts. */
   public static String await(List<String> lines, String text) throws InterruptedException {
      // 100 rounds of 100 ms give the ten-second limit; fail throws, so the value it returns is
      // never used.
      for (int i = 0; i < 100; i++) {
         for (String line : lines) {
            if (line.contains(text)) {
               return line;
            }
         }
         Thread.sleep(100);
      }
      return fail("no line with '" + text + "' in " + lines);
   }
}
