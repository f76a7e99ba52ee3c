/*
 * Imports a game data ZIP into a "Data" folder under a base directory, holding a file lock
 * throughout so only one import runs at a time. The stream is first copied to a work folder, then
 * inspected for unsafe paths, duplicates, size limits and exactly one complete game root. The
 * entries under that root are extracted and checked against their size and CRC. The staged tree
 * then replaces the old Data folder by renaming, with a backup kept until the swap succeeds.
 * Recovery and cleanup run before each import, and the work folder is deleted afterwards, so an
 * interrupted run leaves either the old or the new data.
 */
package org.valrazo.vr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/** Safely installs a PC game data ZIP into the Data folder. */
public final class GameDataImporter {
  /**
   * 4 GiB cap on the copied archive, enforced both against the declared size and against the bytes
   * actually read.
   */
  static final long MAX_ARCHIVE = 4_294_967_296L;
  /**
   * 8 GiB cap on the summed uncompressed sizes of the extracted entries.
   */
  static final long MAX_DATA = 8_589_934_592L;
  static final int MAX_ENTRIES = 50_000;
  /**
   * 64 MiB (67_108_864 bytes) that must stay free on top of every space request.
   */
  static final long RESERVE = 67_108_864L;
  /**
   * The first path doubles as the marker that locates the game root inside the ZIP; each must be
   * present and non-empty for a folder to count as installed.
   */
  static final String[] REQUIRED = {"Game/Bigfiles/common.bfl", "FrontEnd/common.bfl", "Sounds/surface.bfl"};

  /**
   * Raised when the lock file is already held, whether by another process or by this same JVM.
   */
  public static final class Busy extends IOException {
    Busy() { super("The game or another import is still running. Close the game before importing."); }
  }

  public static final class Result {
    public final int files;
    public final long bytes;
    Result(int files, long bytes) { this.files = files; this.bytes = bytes; }
  }

  public interface Progress { void update(String stage, long done, long total, String detail); }

  /**
   * The returned lock must be closed to release the data directory for other imports.
   */
  public static Lock lock(File dataDir) throws IOException { return new Lock(dataDir); }

  /** Resolves a relative path, matching each segment case-insensitively. */
  private static File casePath(File base, String path) {
    // Walks one path segment at a time; if a folder cannot be listed or a segment has no match, it
    // returns the plain joined path, which then simply fails the caller's isFile check.
    File current = base;
    for (String part : path.split("/")) {
      File[] children = current.listFiles();
      if (children == null) return new File(base, path);
      File match = null;
      for (File child : children) {
        if (child.getName().equalsIgnoreCase(part)) {
          match = child;
          break;
        }
      }
      if (match == null) return new File(base, path);
      current = match;
    }
    return current;
  }

  /**
   * Counts a folder as installed only if every required file exists, case-insensitively, and is
   * non-empty.
   */
  public static boolean installed(File dataDir) {
    for (String path : REQUIRED) {
      File file = casePath(dataDir, path);
      if (!file.isFile() || file.length() == 0) return false;
    }
    return true;
  }
  /** Resolves the installed game data, falling back to the second base folder if it holds a complete install. */
  public static File dataDirectory(File internalDir, File externalDir) {
    File internal = new File(internalDir, "Data");
    // A missing external base or a complete internal install both end the search, so the internal
    // folder wins whenever both are complete and is also returned when neither is.
    if (installed(internal) || externalDir == null) return internal;
    File external = new File(externalDir, "Data");
    return installed(external) ? external : internal;
  }
  public static final class Lock implements AutoCloseable {
    private final FileChannel channel;
    private final FileLock lock;

    /**
     * The directory is created first because the lock file lives inside it.
     */
    Lock(File dataDir) throws IOException {
      mkdir(dataDir);
      channel = new RandomAccessFile(new File(dataDir, ".data-lock"), "rw").getChannel();
      FileLock acquired = null;
      try {
        // tryLock returns null when another process holds the lock, while a lock held within this
        // JVM throws OverlappingFileLockException; both become Busy below, after the channel is
        // closed so it does not leak.
        acquired = channel.tryLock();
      } catch (OverlappingFileLockException ignored) {
        acquired = null;
      } catch (IOException error) {
        channel.close();
        throw error;
      }
      if (acquired == null) {
        channel.close();
        throw new Busy();
      }
      lock = acquired;
    }

    @Override
    public void close() throws IOException {
      // The channel is closed even if releasing the lock fails.
      try { lock.release(); } finally { channel.close(); }
    }
  }

  /** Restores the previous game data or discards leftovers of an interrupted import. */
  public static void recover(File dataDir) throws IOException {
    try (Lock ignored = lock(dataDir)) {
      recoverLocked(dataDir);
    }
  }
  /**
   * Must run under the lock. A backup only survives an interrupted commit: if Data is complete,
   * the new install finished and the backup is dropped; otherwise the partial Data is removed and
   * the backup is renamed back.
   */
  private static void recoverLocked(File dataDir) throws IOException {
    File data = new File(dataDir, "Data");
    File backup = new File(dataDir, ".data-backup");
    if (backup.exists()) {
      if (installed(data)) {
        deleteTree(dataDir, backup);
      } else {
        if (data.exists()) deleteTree(dataDir, data);
        if (!backup.renameTo(data)) throw new IOException("Could not restore the previous game data. Please reopen setup.");
      }
    }
    // Any leftover work folder from an aborted import is removed whether or not a backup existed.
    deleteTree(dataDir, new File(dataDir, ".import-work"));
  }

  public static Result run(InputStream source, long declaredSize, File dataDir, Progress progress,
                           BooleanSupplier canceled) throws IOException {
    // Uses the free space of the data directory's volume, read fresh on each check.
    return run(source, declaredSize, dataDir, progress, canceled, dataDir::getUsableSpace);
  }

  static Result run(InputStream source, long declaredSize, File dataDir, Progress progress,
                    BooleanSupplier canceled, LongSupplier availableBytes) throws IOException {
    // The source stream is closed together with the lock, and recovery runs first so a previous
    // crash is repaired before new staging begins.
    try (InputStream sourceStream = source; Lock ignored = lock(dataDir)) {
      recoverLocked(dataDir);
      File work = new File(dataDir, ".import-work");
      mkdir(work);
      try {
        File archive = new File(work, "selected.zip");
        copyArchive(source, declaredSize, archive, progress, canceled, availableBytes);
        progress.update("Checking ZIP", 0, 0, "Checking folders and required game files …");
        checkCanceled(canceled);
        try (ZipFile zip = new ZipFile(archive)) {
          Plan plan = inspect(zip, canceled);
          // Checks the whole uncompressed size up front; the per-chunk checks below catch space
          // that disappears while writing.
          requireSpace(availableBytes, plan.bytes);
          progress.update("Importing game data", 0, plan.bytes,
              plan.files.size() + " files · " + size(plan.bytes) + " required · "
                  + size(availableBytes.getAsLong()) + " available");
          File staged = new File(work, "payload");
          mkdir(staged);
          byte[] buffer = new byte[65_536];
          long written = 0;
          for (Map.Entry<String, ZipEntry> entry : plan.files.entrySet()) {
            checkCanceled(canceled);
            File destination = new File(staged, entry.getKey());
            // Entry paths are already screened by safePath, and this canonical check additionally
            // stops a symlink inside the staging folder from redirecting output elsewhere.
            assertInside(staged, destination);
            mkdir(destination.getParentFile());
            CRC32 crc = new CRC32();
            long fileBytes = 0;
            try (InputStream in = zip.getInputStream(entry.getValue());
                FileOutputStream out = new FileOutputStream(destination)) {
              int count;
              while ((count = in.read(buffer)) != -1) {
                checkCanceled(canceled);
                fileBytes += count;
                // Stops writing as soon as an entry grows past its declared size, so the declared
                // sizes already checked against MAX_DATA also bound what reaches disk.
                if (fileBytes > entry.getValue().getSize()) {
                  throw new IOException("Invalid file size in ZIP: " + entry.getKey());
                }
                requireSpace(availableBytes, count);
                out.write(buffer, 0, count);
                crc.update(buffer, 0, count);
                written += count;
                progress.update("Importing game data", written, plan.bytes, entry.getKey());
              }
            }
            // A short stream or a CRC mismatch rejects the whole import before anything is
            // committed.
            if (fileBytes != entry.getValue().getSize()
                || crc.getValue() != entry.getValue().getCrc()) {
              throw new IOException("Damaged ZIP entry: " + entry.getKey()
                  + ". Please create or copy the ZIP again.");
            }
          }
          // Extracted names are lowercase, which is why this check resolves the required files
          // case-insensitively.
          if (!installed(staged)) throw new IOException("Required game files are missing after extraction.");
          checkCanceled(canceled);
          progress.update("Finishing import", plan.bytes, plan.bytes, "Installing the verified game data …");
          commit(dataDir, staged);
          return new Result(plan.files.size(), plan.bytes);
        } catch (ZipException error) {
          throw new IOException("This ZIP is damaged or unsupported. Create a standard, unencrypted "
              + "ZIP of the installed PC game folder.", error);
        }
      } finally {
        // Runs on success too; by then the payload has been renamed into Data, so only the copied
        // archive remains.
        deleteTree(dataDir, work);
      }
    }
  }

  private static void copyArchive(InputStream source, long declaredSize, File file, Progress progress,
                                  BooleanSupplier canceled, LongSupplier availableBytes) throws IOException {
    // A negative declared size means the size is unknown, so only the running total limits it, and
    // the final length check is skipped.
    if (declaredSize > MAX_ARCHIVE) {
      throw new IOException("The ZIP exceeds 4 GiB. Include only this PC game installation.");
    }
    requireSpace(availableBytes, Math.max(0, declaredSize));
    byte[] buffer = new byte[65_536];
    long total = 0;
    try (FileOutputStream out = new FileOutputStream(file)) {
      int read;
      while ((read = source.read(buffer)) != -1) {
        checkCanceled(canceled);
        total += read;
        if (total > MAX_ARCHIVE) throw new IOException("The ZIP exceeds 4 GiB.");
        requireSpace(availableBytes, read);
        out.write(buffer, 0, read);
        // With an unknown size the detail shows only the bytes read so far, e.g. "12.0 MiB read".
        progress.update("Reading ZIP", total, declaredSize,
            size(total) + (declaredSize > 0 ? " / " + size(declaredSize) : " read"));
      }
    }
    if (declaredSize >= 0 && total != declaredSize) {
      throw new IOException("The ZIP could not be read completely. Please select it again.");
    }
  }

  private static final class Plan {
    /**
     * Maps the path relative to the game root to its entry, kept in archive order, so extraction
     * follows the ZIP's order.
     */
    final Map<String, ZipEntry> files = new LinkedHashMap<>();
    long bytes;
  }

  private static Plan inspect(ZipFile zip, BooleanSupplier canceled) throws IOException {
    Map<String, ZipEntry> fileByPath = new LinkedHashMap<>();
    Set<String> directories = new HashSet<>();
    int entries = 0;
    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
      checkCanceled(canceled);
      // The count is checked before the entry is taken, so the 50,001st entry fails.
      if (++entries > MAX_ENTRIES) throw new IOException("Too many entries in the ZIP. Include only the game folder.");
      ZipEntry entry = e.nextElement();
      String name = safePath(entry.getName());
      if (entry.isDirectory()) directories.add(name);
      else if (fileByPath.put(name, entry) != null) {
        throw new IOException("Duplicate file names in ZIP: " + name);
      }
    }
    for (String file : fileByPath.keySet()) {
      if (directories.contains(file)) throw new IOException("A file and folder have the same name: " + file);
      int end = file.length();
      // Checks each ancestor folder of a file: "a/b/c" tests "a/b" and then "a", rejecting a ZIP
      // where a file also acts as a folder.
      while ((end = file.lastIndexOf('/', end - 1)) >= 0) {
        if (fileByPath.containsKey(file.substring(0, end))) {
          throw new IOException("Invalid folder structure: " + file.substring(0, end));
        }
      }
    }

    List<String> candidateRoots = new ArrayList<>();
    List<String> validRoots = new ArrayList<>();
    String marker = REQUIRED[0].toLowerCase(Locale.ROOT);
    for (String file : fileByPath.keySet()) {
      // With the marker "game/bigfiles/common.bfl", the entry "mygame/game/bigfiles/common.bfl"
      // gives the root "mygame/", and a top-level marker gives the root "".
      if (file.equals(marker) || file.endsWith('/' + marker)) {
        String root = file.substring(0, file.length() - marker.length());
        candidateRoots.add(root);
        if (missing(fileByPath, root).isEmpty()) validRoots.add(root);
      }
    }
    if (validRoots.size() > 1) {
      throw new IOException("The ZIP contains multiple game installations. Include just one game folder.");
    }
    if (validRoots.isEmpty()) {
      // With no marker at all, the missing list is computed for the top level, so all three
      // required files are reported.
      String nearestRoot = candidateRoots.isEmpty() ? "" : candidateRoots.get(0);
      List<String> missing = missing(fileByPath, nearestRoot);
      throw new IOException("No complete PC game installation found. Missing or empty files:\n"
          + String.join("\n", missing)
          + "\nZIP the entire installed game folder, including Game, FrontEnd, Sounds and the other game files.");
    }

    String root = validRoots.get(0);
    Plan result = new Plan();
    for (Map.Entry<String, ZipEntry> entry : fileByPath.entrySet()) {
      // Files outside the chosen root are left out of the plan and never extracted.
      if (!entry.getKey().startsWith(root)) continue; // Ignore unrelated files safely.
      long entrySize = entry.getValue().getSize();
      // Comparing with MAX_DATA minus the running total avoids overflowing the sum; a negative
      // size means the ZIP did not record one.
      if (entrySize < 0 || entrySize > MAX_DATA - result.bytes) {
        throw new IOException("Extracted data exceeds 8 GiB or the ZIP is invalid.");
      }
      result.files.put(entry.getKey().substring(root.length()), entry.getValue());
      result.bytes += entrySize;
    }
    return result;
  }

  /**
   * Expects keys already lowercased by safePath and a root ending in "/" or empty; a zero-length
   * entry counts as missing.
   */
  private static List<String> missing(Map<String, ZipEntry> files, String root) {
    List<String> result = new ArrayList<>();
    for (String path : REQUIRED) {
      ZipEntry entry = files.get(root + path.toLowerCase(Locale.ROOT));
      if (entry == null || entry.getSize() <= 0) result.add(path);
    }
    return result;
  }

  private static String safePath(String raw) throws IOException {
    // Backslashes are treated as separators, and one trailing slash marking a folder is removed
    // before the checks.
    String path = raw.replace('\\', '/');
    boolean directory = path.endsWith("/");
    if (directory) path = path.substring(0, path.length() - 1);
    // The limit -1 keeps empty segments, so a leading slash, "a//b" or an empty name all produce
    // an empty part and are rejected.
    String[] parts = path.split("/", -1);
    if (path.length() > 1024 || parts.length > 32 || path.indexOf(':') >= 0
        || path.indexOf('\0') >= 0) {
      throw new IOException("Invalid file path in ZIP.");
    }
    for (String part : parts) {
      if (part.isEmpty() || part.equals(".") || part.equals("..")) {
        throw new IOException("Unsafe file path in ZIP: " + raw);
      }
    }
    // Lowercasing makes duplicate detection and the required-file lookup case-insensitive.
    return path.toLowerCase(Locale.ROOT);
  }

  private static void commit(File dataDir, File staged) throws IOException {
    File data = new File(dataDir, "Data");
    File backup = new File(dataDir, ".data-backup");
    // Keep a complete rollback copy until the verified replacement is installed.
    if (data.exists() && !data.renameTo(backup)) {
      throw new IOException("Could not back up the existing game data.");
    }
    // If this rename fails, the backup is moved back; if that also fails, the backup stays on disk
    // for recoverLocked to restore on the next run.
    if (!staged.renameTo(data)) {
      if (backup.exists() && !backup.renameTo(data)) {
        throw new IOException("Import interrupted. Reopen setup to restore the previous game data.");
      }
      throw new IOException("Could not install the new game data. Your previous data has been kept.");
    }
    // Runs only after the new data is in place, so a failure here leaves a backup that recovery
    // deletes because Data is complete.
    deleteTree(dataDir, backup);
  }

  private static void requireSpace(LongSupplier availableBytes, long additionalBytes) throws IOException {
    long available = availableBytes.getAsLong();
    // Every check adds RESERVE, e.g. a 65,536-byte chunk needs 67,174,400 bytes free.
    long required = additionalBytes + RESERVE;
    if (available < required) {
      throw new IOException("Not enough storage space: " + size(required) + " required, "
          + size(available) + " available. Free up space on your Quest and select the ZIP again.");
    }
  }

  private static void checkCanceled(BooleanSupplier canceled) throws Canceled {
    // Thread interruption cancels as well, so callers can stop an import without a cancel flag.
    if (canceled.getAsBoolean() || Thread.currentThread().isInterrupted()) throw new Canceled();
  }
  public static final class Canceled extends IOException {
    Canceled() { super("Import canceled. Your existing game data has been kept."); }
  }
  private static void mkdir(File folder) throws IOException {
    if (!folder.isDirectory() && !folder.mkdirs()) {
      throw new IOException("Could not create folder: " + folder.getName());
    }
  }

  private static void assertInside(File parent, File child) throws IOException {
    // The trailing separator stops a sibling such as "payload2" from passing as inside "payload".
    String prefix = parent.getCanonicalPath() + File.separator;
    if (!child.getCanonicalPath().startsWith(prefix)) {
      throw new IOException("The file path is outside the import folder.");
    }
  }

  private static void deleteTree(File boundary, File target) throws IOException {
    // A broken symlink reports exists() as false, so the link test keeps it from being skipped.
    if (!target.exists() && !Files.isSymbolicLink(target.toPath())) return;
    // Links are removed themselves and never followed, so deletion stays within the boundary.
    if (Files.isSymbolicLink(target.toPath())) {
      Files.delete(target.toPath());
      return;
    }
    assertInside(boundary, target);
    if (target.isDirectory()) {
      File[] children = target.listFiles();
      if (children == null) throw new IOException("Could not read the import folder.");
      for (File child : children) deleteTree(boundary, child);
    }
    if (!target.delete()) {
      throw new IOException("Could not remove temporary import file: " + target.getName());
    }
  }

  public static String size(long bytes) {
    // Formats in binary megabytes with one decimal and a fixed locale, e.g. 1_572_864 bytes gives
    // "1.5 MiB".
    return String.format(Locale.US, "%.1f MiB", bytes / 1_048_576d);
  }
}
