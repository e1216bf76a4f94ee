package eu.mc.sync.update;

import com.google.gson.Gson;

import eu.mc.sync.logic.BuildInfo;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;

/**
 * Asks Modrinth whether a newer MC-Sync exists, and stages it.
 *
 * Runs on its own thread: a dead update host must cost a log line, never a
 * server tick.
 */
public final class UpdateService {

   private final PlatformAdapter platform;
   private final ModrinthCatalog catalog;
   private final UpdateInstaller installer;

   public UpdateService(final PlatformAdapter platform, final Gson gson) {
      this(platform, new ModrinthCatalog(gson), new UpdateInstaller());
   }

   UpdateService(final PlatformAdapter platform, final ModrinthCatalog catalog,
                 final UpdateInstaller installer) {
      this.platform = platform;
      this.catalog = catalog;
      this.installer = installer;
   }

   /**
    * Checks for updates in the background, once.
    *
    * Does nothing when the configured update mode does not check for updates.
    */
   public void checkInBackground() {
      final UpdateMode mode = UpdateMode.parse(this.platform.getUpdateMode());
      if (!mode.checksForUpdates()) {
         return;
      }

      final Thread worker = new Thread(new Runnable() {
         @Override
         public void run() {
            UpdateService.this.check(mode);
         }
      }, "mc-sync-update");
      worker.setDaemon(true);
      worker.start();
   }

   void check(final UpdateMode mode) {
      final BuildInfo info = BuildInfo.get();

      final ModVersion installed = ModVersion.parse(info.getModVersion());
      if (installed == null) {
         // A build without a readable version cannot tell what is newer than
         // it. Guessing would mean replacing a jar nobody understands.
         this.logIfDevMode("Own version is unreadable (" + info.getModVersion() + "), not checking.");
         return;
      }

      final AvailableUpdate update;
      try {
         update = this.catalog.findLatest(info.getLoader(), info.getMinecraftVersion());
      } catch (final IOException e) {
         // Only a quiet line; an unreachable update host is not worth an error.
         this.logIfDevMode("Could not look for updates: " + e.getMessage());
         return;
      }

      if (update == null || !update.getVersion().isNewerThan(installed)) {
         this.logIfDevMode("MC-Sync is up to date (" + installed + ")");
         return;
      }

      if (!mode.installs()) {
         this.announce(installed, update);
         return;
      }

      this.installQuietly(installed, update);
   }

   /**
    * Lines for an operator, not for the developer debugging them.
    *
    * Not gated on dev mode: an admin must always be able to see that an
    * update is waiting.
    */
   private void announce(final ModVersion installed, final AvailableUpdate update) {
      this.platform.logInfo("MC-Sync " + update.getVersion() + " is available"
            + " (installed: " + installed + ")."
            + " Nothing is being downloaded because update.mode is set to notify;"
            + " install stages the new build for the next start.");
   }

   private void installQuietly(final ModVersion installed, final AvailableUpdate update) {
      final UpdateLocation location = UpdateLocation.detect();
      if (location == null || !location.isWritable()) {
         this.platform.logInfo("MC-Sync " + update.getVersion() + " is available"
               + " (installed: " + installed + ")," + " but cannot be staged here."
               + " Please replace the jar by hand.");
         return;
      }

      try {
         final byte[] jar = this.catalog.download(update);
         final UpdateInstaller.Result result = this.installer.install(update, jar, location);
         this.report(result, installed, update);
      } catch (final IOException e) {
         this.platform.logSevere("MC-Sync " + update.getVersion() + " could not be staged: "
               + e.getMessage() + " Staying on " + installed + ".");
      }
   }

   private void report(final UpdateInstaller.Result result, final ModVersion installed,
                       final AvailableUpdate update) {
      switch (result) {
         case STAGED:
            this.platform.logInfo("MC-Sync " + update.getVersion()
                  + " has been downloaded and is staged."
                  + " It becomes active on the next server start (installed: "
                  + installed + ").");
            break;
         case ALREADY_STAGED:
            this.logIfDevMode("MC-Sync " + update.getVersion() + " is already staged.");
            break;
         case OLD_JAR_LOCKED:
            // The running jar is held open, so the operator has to swap it by hand.
            this.platform.logSevere("MC-Sync " + update.getVersion()
                  + " has been downloaded, but the running jar could not be removed"
                  + " -- on Windows the running JVM holds it open. Nothing was"
                  + " changed; please replace the jar with the server stopped.");
            break;
         default:
            break;
      }
   }

   private void logIfDevMode(final String message) {
      if (this.platform.getDevMode()) {
         this.platform.logInfo(message);
      }
   }
}
