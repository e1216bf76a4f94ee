/*
 * Carries one release's parsed version, jar file name, download address and sha512 hash with final
 * fields; the catalog builds it from a feed entry, and it is read when picking the newest release
 * and when choosing and filling the staged jar.
 */
package eu.mc.sync.update;

/**
 * One downloadable release, as far as the update check needs to know it.
 */
public final class AvailableUpdate {

   private final ModVersion version;
   private final String fileName;
   private final String downloadUrl;
   private final String sha512;

   /**
    * No argument is checked here; the catalog's toUpdate builds one only after rejecting a missing
    * address, file name or hash.
    */
   public AvailableUpdate(final ModVersion version, final String fileName,
                          final String downloadUrl, final String sha512) {
      this.version = version;
      this.fileName = fileName;
      this.downloadUrl = downloadUrl;
      this.sha512 = sha512;
   }

   public ModVersion getVersion() {
      return this.version;
   }

   public String getFileName() {
      return this.fileName;
   }

   public String getDownloadUrl() {
      return this.downloadUrl;
   }

   /** The Modrinth-provided sha512, lower case. */
   public String getSha512() {
      return this.sha512;
   }

   @Override
   public String toString() {
      // The version is printed through its own toString.
      return "MC-Sync " + this.version + " (" + this.fileName + ")";
   }
}
