package eu.mc.sync.update;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * Puts a downloaded jar where the loader picks it up on the next start.
 *
 * Nothing is written unless the bytes match the release's SHA-512.
 */
public final class UpdateInstaller {

   public enum Result {
      /** The new jar is in place for the next start. */
      STAGED,
      /** The target already holds exactly this jar. */
      ALREADY_STAGED,
      /** The running jar could not be removed; the new one was taken away again. */
      OLD_JAR_LOCKED
   }

   public Result install(final AvailableUpdate update, final byte[] jar,
                         final UpdateLocation location) throws IOException {
      if (!sha512(jar).equals(update.getSha512())) {
         throw new IOException("The download does not match its SHA-512 checksum.");
      }

      final Path target = location.targetFor(update);
      if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), jar)) {
         return Result.ALREADY_STAGED;
      }

      // Written whole: a half-written jar must never stand under the target name.
      Files.createDirectories(location.getStagingDirectory());
      final Path temp = target.resolveSibling(target.getFileName() + ".part");
      try {
         Files.write(temp, jar);
         Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } finally {
         Files.deleteIfExists(temp);
      }

      // Beside the running jar, the old one has to go, or both would load.
      if (!location.loaderSwapsOnRestart() && !target.equals(location.getInstalledJar())) {
         try {
            Files.deleteIfExists(location.getInstalledJar());
         } catch (final IOException e) {
            Files.deleteIfExists(target);
            return Result.OLD_JAR_LOCKED;
         }
      }
      return Result.STAGED;
   }

   private static String sha512(final byte[] bytes) {
      try {
         return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
      } catch (final NoSuchAlgorithmException e) {
         throw new IllegalStateException("SHA-512 is missing from this Java runtime", e);
      }
   }
}
