package eu.mc.sync.update;

import eu.mc.sync.logic.BuildInfo;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Where the new jar has to land for it to be picked up, per loader.
 *
 * Spigot and Paper get the jar in their update folder, under the installed
 * jar's name, to be swapped in on the next start. Every other loader gets it
 * next to the running jar, under the release's own file name.
 */
public final class UpdateLocation {

   /** Loaders that swap jars from the update folder on restart. */
   private static final List<String> UPDATE_FOLDER_LOADERS =
         Arrays.asList("spigot", "paper");

   /** The folder, beside the installed jar, that Bukkit picks up updates from. */
   static final String BUKKIT_UPDATE_FOLDER = "update";

   private final Path installedJar;
   private final Path stagingDirectory;
   private final boolean loaderSwapsOnRestart;

   UpdateLocation(final Path installedJar, final Path stagingDirectory,
                  final boolean loaderSwapsOnRestart) {
      this.installedJar = installedJar;
      this.stagingDirectory = stagingDirectory;
      this.loaderSwapsOnRestart = loaderSwapsOnRestart;
   }

   /**
    * The location for this server, or null when there is no file to act on.
    *
    * Null when the plugin is not running from a jar at all: an IDE run or an
    * exploded class folder. Doing nothing then beats guessing.
    */
   public static UpdateLocation detect() {
      return detect(BuildInfo.get().getLoader(), runningJar());
   }

   static UpdateLocation detect(final String loader, final Path runningJar) {
      if (runningJar == null) {
         return null;
      }
      final Path directory = runningJar.getParent();
      if (directory == null) {
         return null;
      }

      if (usesUpdateFolder(loader)) {
         return new UpdateLocation(runningJar, directory.resolve(BUKKIT_UPDATE_FOLDER), true);
      }
      return new UpdateLocation(runningJar, directory, false);
   }

   static boolean usesUpdateFolder(final String loader) {
      return loader != null
            && UPDATE_FOLDER_LOADERS.contains(loader.trim().toLowerCase(Locale.ROOT));
   }

   public Path getInstalledJar() {
      return this.installedJar;
   }

   public Path getStagingDirectory() {
      return this.stagingDirectory;
   }

   /**
    * True where the loader swaps in the staged jar on the next start.
    */
   public boolean loaderSwapsOnRestart() {
      return this.loaderSwapsOnRestart;
   }

   /**
    * Where the new jar has to be written.
    *
    * On a loader that swaps on restart the name has to match the installed
    * jar; elsewhere the release's own file name is used.
    */
   public Path targetFor(final AvailableUpdate update) {
      final String fileName = this.loaderSwapsOnRestart
            ? this.installedJar.getFileName().toString()
            : update.getFileName();
      return this.stagingDirectory.resolve(fileName);
   }

   /**
    * Whether the target folder can be written, or can eventually be created.
    *
    * Checks the nearest existing ancestor.
    */
   public boolean isWritable() {
      Path existing = this.stagingDirectory;
      while (existing != null && !Files.exists(existing)) {
         existing = existing.getParent();
      }
      return existing != null && Files.isWritable(existing);
   }

   private static Path runningJar() {
      try {
         final CodeSource source = UpdateLocation.class.getProtectionDomain().getCodeSource();
         if (source == null) {
            return null;
         }
         final URL location = source.getLocation();
         if (location == null || !"file".equals(location.getProtocol())) {
            return null;
         }
         final File file = new File(location.toURI());
         return file.isFile() ? file.toPath() : null;
      } catch (final URISyntaxException | RuntimeException e) {
         // A code source we cannot read is a mod we cannot update. Say nothing
         // further; the caller treats null as "not running from a file".
         return null;
      }
   }

   static UpdateLocation of(final Path installedJar, final Path stagingDirectory,
                            final boolean loaderSwapsOnRestart) {
      return new UpdateLocation(installedJar, stagingDirectory, loaderSwapsOnRestart);
   }
}
