/*
 * Drives UpdateInstaller.install with fixed bytes against an installed jar in a JUnit temp folder.
 * UpdateLocation.detect chooses the target from the loader name and the installed path. With
 * forge, the new jar lands beside the old one under its own name and the old one is deleted. With
 * paper, it goes to an update subfolder under the installed name. Bytes whose SHA-512 differs make
 * install throw IOException.
 */
package eu.mc.sync.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateInstallerTest {

   private static final byte[] NEW_JAR = "new jar".getBytes(StandardCharsets.UTF_8);

   /**
    * JUnit gives each test a fresh empty folder, so file counts start from zero.
    */
   @TempDir
   Path mods;

   private final UpdateInstaller installer = new UpdateInstaller();

   private static AvailableUpdate update(String sha512) {
      return new AvailableUpdate(ModVersion.parse("1.1.0"), "mc-sync-1.1.0.jar", "http://unused", sha512);
   }

   private static String sha512(byte[] bytes) throws Exception {
      // HexFormat.of() yields lowercase hex.
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
   }

   private Path installedJar() throws IOException {
      return Files.write(mods.resolve("mc-sync-1.0.0.jar"), "old jar".getBytes(StandardCharsets.UTF_8));
   }

   @Test
   void aChecksumMismatchWritesNothing() throws Exception {
      Path installed = installedJar();
      UpdateLocation location = UpdateLocation.detect("forge", installed);

      // The digest of a single byte 1 cannot match NEW_JAR, so install throws, and the folder must
      // still hold only the old jar.
      assertThrows(IOException.class, () -> installer.install(update(sha512(new byte[] {1})), NEW_JAR, location));
      try (var files = Files.list(mods)) {
         assertEquals(1, files.count());
      }
   }

   @Test
   void besideTheRunningJarTheOldJarIsRemovedThenTheSameJarIsAlreadyStaged() throws Exception {
      Path installed = installedJar();
      UpdateLocation location = UpdateLocation.detect("forge", installed);

      assertEquals(UpdateInstaller.Result.STAGED, installer.install(update(sha512(NEW_JAR)), NEW_JAR, location));
      assertArrayEquals(NEW_JAR, Files.readAllBytes(mods.resolve("mc-sync-1.1.0.jar")));
      assertFalse(Files.exists(installed));

      // A second install of the same update finds the staged jar and reports ALREADY_STAGED, even
      // though the old jar is already gone.
      assertEquals(UpdateInstaller.Result.ALREADY_STAGED,
            installer.install(update(sha512(NEW_JAR)), NEW_JAR, location));
   }

   @Test
   void anOldJarThatCannotBeRemovedLeavesEverythingAsItWas() throws Exception {
      // A folder that is not empty cannot be deleted, like a jar the JVM holds open on Windows.
      Path installed = Files.createDirectory(mods.resolve("mc-sync-1.0.0.jar"));
      Files.writeString(installed.resolve("held"), "open");
      UpdateLocation location = UpdateLocation.detect("forge", installed);

      assertEquals(UpdateInstaller.Result.OLD_JAR_LOCKED,
            installer.install(update(sha512(NEW_JAR)), NEW_JAR, location));
      // When the old jar cannot be deleted, no new jar is left beside it and the old path remains.
      assertFalse(Files.exists(mods.resolve("mc-sync-1.1.0.jar")));
      assertTrue(Files.exists(installed));
   }

   @Test
   void theUpdateFolderGetsTheInstalledNameAndKeepsTheRunningJar() throws Exception {
      Path installed = installedJar();
      UpdateLocation location = UpdateLocation.detect("paper", installed);

      assertEquals(UpdateInstaller.Result.STAGED, installer.install(update(sha512(NEW_JAR)), NEW_JAR, location));
      // The staged file takes the running jar's name, mc-sync-1.0.0.jar, not the update's file
      // name, and the running jar stays in place.
      assertArrayEquals(NEW_JAR, Files.readAllBytes(mods.resolve("update").resolve("mc-sync-1.0.0.jar")));
      assertTrue(Files.exists(installed));
   }
}
