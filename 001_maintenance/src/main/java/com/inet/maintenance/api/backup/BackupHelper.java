package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.annotation.SuppressFBWarnings;

/**
 * A helper component which helps to move persistent data between folder structures
 * and a zip file.
 */
@InternalApi
public class BackupHelper {

    /**
     * Names are stored lower-case and compared against lower-cased file names, so matching ignores
     * case. Files with these names are left out of backups.
     */
    public static final Set<String> SYSTEM_FILES = new HashSet<>() {
        {
            // desktop.ini is a windows folder settings file
            add("desktop.ini");
            // Thumbs.db is a windows thumbnail image database
            add("thumbs.db");
            // .DS_Store is a macOS index database
            add(".ds_store");
            // ._.DS_Store is the macOS resource fork of an index database
            add("._.ds_store");
        }
    };

    /**
     * Create a zip from the current entry and its children.
     * 
     * @param current the current entry
     * @param outputFile the zip file to write
     * @param reporter observer about the progress
     * @throws FileNotFoundException if no file to write can be created
     * @throws IOException if copy failed
     */
    public void createZipFromFolderContent(PersistenceEntry current, Path outputFile, FileProgress reporter)
            throws FileNotFoundException, IOException {
        // This total scales progress over the remaining 90 percent. The first 10 percent is
        // reported before any entry is written.
        long totalEntries = current.searchCount("*");
        Iterable<PersistenceEntry> allEntries = current.search("*");
        reporter.progressUpdate(10, 0);
        int amountOfEntries = 0;
        int processedEntries = 0;
        try (FileOutputStream fos = new FileOutputStream(outputFile.toFile());
             ZipOutputStream zos = new ZipOutputStream(new FastBufferedOutputStream(fos))) {
            // The +1 also drops the separator after the root path, so an entry at root/a/b.txt is
            // stored as a/b.txt in the zip.
            int rootNameLength = current.getPath().length() + 1;
            for (PersistenceEntry entry : allEntries) {
                if (!SYSTEM_FILES.contains(entry.getName().toLowerCase())) {
                    // Counted for progress even when the entry has no content, so such entries
                    // still advance the bar.
                    processedEntries++;
                    InputStream input = entry.getInputStream();
                    // Entries without an input stream get no zip entry of their own.
                    if (input != null) {
                        String name = entry.getPath().substring(rootNameLength);
                        try {
                            zos.putNextEntry(new ZipEntry(name));
                            IOFunctions.copyData(input, zos);
                            zos.closeEntry();
                        } finally {
                            input.close();
                        }
                        amountOfEntries++;
                        // Example: 30 of 60 processed entries gives 10 + ceil(45.0) = 55 percent.
                        reporter.progressUpdate(10 + (int) Math.ceil((double) processedEntries / totalEntries * 90.0), amountOfEntries);
                    }
                }
            }
        }
    }

    /**
     * Create files in the entry representing the content in the zip file.
     * 
     * @param inputFile the zip
     * @param current the current entry
     * @param removeExisting true if files in the current entry should be removed.
     * @param reporter observer about the progress
     * @throws ZipException if uncompress failed
     * @throws IOException if write access of copy files failed
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "A temporary file is being created using the persistence entry file name which is not determined by a user.")
    public void extractZipIntoFolder(Path inputFile, PersistenceEntry current, boolean removeExisting, FileProgress reporter)
            throws ZipException, IOException {
        // A missing path or a directory is ignored without error, leaving the target untouched.
        if (!Files.isRegularFile(inputFile)) {
            return;
        }

        // Extracting into a temporary entry first means an unreadable zip throws before
        // removeExisting deletes the current data.
        PersistenceEntry tempEntry = Persistence.getRecoveryEnabledInstance().resolve("temp-" + current.getName() + "-" + GUID.generateNew().toString());
        try {

            int totalEntries = 0;
            try (ZipFile zipFile = new ZipFile(inputFile.toFile())) {
                int amountOfEntries = 0;
                totalEntries = zipFile.size();
                Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();
                while (zipFileEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipFileEntries.nextElement();
                    // Directory entries are implied by file paths. Names that are absolute or
                    // contain a .. segment are skipped, so nothing is written outside the
                    // temporary entry.
                    if (!zipEntry.isDirectory() && isRelativeInside(zipEntry.getName())) {
                        tempEntry.resolve(zipEntry.getName()).setInputStream(zipFile.getInputStream(zipEntry));
                    }
                    // Skipped entries still count, so this first phase always ends at 50 percent.
                    amountOfEntries++;
                    reporter.progressUpdate((int) Math.ceil((double) amountOfEntries / totalEntries * 50.0), 0);
                }
            }

            // Deletion happens only after the whole zip has been read.
            if (removeExisting) {
                current.deleteTree();
            }
            // Counting restarts from 0 against the same zip total, which maps the copy onto the 50
            // to 100 percent range.
            copyEntryTree(tempEntry, current, reporter, 0, totalEntries);

        } finally {
            // Runs on success and on failure, so the temporary copy is removed whether extraction
            // succeeds or throws.
            tempEntry.deleteTree();
        }
    }

    /**
     * Checks whether a zip entry name is a relative path that stays below the folder it is resolved against.
     *
     * @param name the zip entry name
     * @return true if the name is relative and has no parent segments
     */
    private static boolean isRelativeInside(String name) {
        // Examples: a/b.txt passes, while /a, names starting with a backslash, and the empty name
        // fail.
        if (name == null || name.isEmpty() || name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        // Both slash kinds count as separators, so a\..\b is rejected just like a/../b.
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the tree below from into to, depth first. Returns the running entry count so
     * recursive calls continue numbering where the parent left off. Target entries absent from
     * from are kept.
     */
    private static int copyEntryTree(PersistenceEntry from, PersistenceEntry to, FileProgress reporter, int currentEntry, int totalEntries) throws IOException {
        List<PersistenceEntry> children = from.getChildren();
        for (PersistenceEntry child : children) {
            final PersistenceEntry childTarget = to.resolve(child.getName());
            currentEntry++;
            // The stream is closed after each child, even when setInputStream throws.
            try (InputStream inputStream = child.getInputStream()) {
                if (inputStream != null) {
                    childTarget.setInputStream(inputStream);
                }
            }
            // Children are copied after the entry's own content.
            if (!child.getChildren().isEmpty()) {
                currentEntry = copyEntryTree(child, childTarget, reporter, currentEntry, totalEntries);
            }
            // Example: entry 5 of 10 reports ceil(50 + 25) = 75 percent.
            reporter.progressUpdate((int) Math.ceil(50.0 + (double) currentEntry / totalEntries * 50.0), 0);
        }
        return currentEntry;
    }

    /**
     * Create a zip file from the content of a path map.
     * The paths will be resolved to a name in the zip file for a more
     * portable version of the backup.
     *
     * @param pathMap the key are the resolvable names in the zip, the values should be valid Path objects
     * @param outputFile the path of the zip file to write
     * @param reporter observer about the progress
     * @throws FileNotFoundException if zip file could not be created or written
     * @throws IOException if any other error occurs
     */
    public void createZipFromPathMap(HashMap<String, String> pathMap, Path outputFile, FileProgress reporter)
            throws FileNotFoundException, IOException {

        // The first pass only sums file sizes, so the second pass can report progress by bytes
        // rather than by file count. Atomic types are needed because the anonymous visitors cannot
        // assign local variables.
        AtomicLong totalSize = new AtomicLong(0);

        for (String name : pathMap.keySet()) {
            Path path = Path.of(pathMap.get(name));
            // Paths that do not exist are skipped without error.
            if (path.toFile().exists() && Files.exists(path)) {
                Files.walkFileTree(path, new SimpleFileVisitor<>() {

                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        // Directories that vanish between listing and visiting are skipped instead
                        // of failing the walk.
                        if (!Files.exists(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return super.preVisitDirectory(dir, attrs);
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        if (!Files.exists(dir)) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        // A directory whose contents disappeared during the walk is tolerated. Any
                        // other exception is still rethrown by the default implementation.
                        if (exc instanceof NoSuchFileException) {
                            return FileVisitResult.SKIP_SUBTREE;
                        }
                        return super.postVisitDirectory(dir, exc);
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (!Files.exists(file)) {
                            return FileVisitResult.CONTINUE;
                        }

                        // System files are left out of the total to match the second pass, which
                        // also skips them.
                        if (SYSTEM_FILES.contains(file.getFileName().toString().toLowerCase())) {
                            return FileVisitResult.CONTINUE;
                        }

                        totalSize.addAndGet(Files.size(file));
                        return super.visitFile(file, attrs);
                    }
                });
            }
        }

        reporter.progressUpdate(10, 0);

        AtomicInteger amountOfEntries = new AtomicInteger(0);
        AtomicLong current = new AtomicLong(0);

        // The second pass writes the files. Each entry is named by its map key, not its file
        // system path, so a restore can map the key to another location.
        try (FileOutputStream stream = new FileOutputStream(outputFile.toFile());
             ZipOutputStream zos = new ZipOutputStream(stream)) {

            for (String name : pathMap.keySet()) {
                Path path = Path.of(pathMap.get(name));
                if (path.toFile().exists() && Files.exists(path)) {
                    Files.walkFileTree(path, new SimpleFileVisitor<>() {

                        @Override
                        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                            if (!Files.exists(dir)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            return super.preVisitDirectory(dir, attrs);
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            if (!Files.exists(dir)) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            if (exc instanceof NoSuchFileException) {
                                return FileVisitResult.SKIP_SUBTREE;
                            }
                            return super.postVisitDirectory(dir, exc);
                        }

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            if (!Files.exists(file)) {
                                return FileVisitResult.CONTINUE;
                            }

                            if (SYSTEM_FILES.contains(file.getFileName().toString().toLowerCase())) {
                                return FileVisitResult.CONTINUE;
                            }

                            ZipEntry zipEntry = new ZipEntry(name);
                            zos.putNextEntry(zipEntry);
                            try (FileInputStream fis = new FileInputStream(file.toFile())) {
                                IOFunctions.copyData(fis, zos);
                            } finally {
                                // The entry is closed even when copying fails, before the
                                // exception leaves the visitor.
                                zos.closeEntry();
                            }
                            current.addAndGet(Files.size(file));
                            // Example: 300 of 1000 bytes written gives ceil(27.0) = 27 percent.
                            // This pass reaches at most 90.
                            reporter.progressUpdate((int) Math.ceil(current.doubleValue() / totalSize.doubleValue() * 90.0), amountOfEntries.incrementAndGet());
                            return super.visitFile(file, attrs);
                        }
                    });
                }
            }
        }
    }

    /**
     * Read a zip file into the writables from path map. Keys which are not present in the zip file will be ignored.
     *
     * @param inputFile the zip file to read
     * @param pathMap  the paths are the entries from which the data should be extracted from the zip file, the values should be valid Path objects
     * @param reporter observer about the progress
     * @throws ZipException if the zip file could not be read
     * @throws IOException if a target file could not be written to
     */
    public void extractZipIntoFiles(Path inputFile, HashMap<String, String> pathMap, FileProgress reporter)
            throws ZipException, IOException {
        // A missing zip, or a path that is a directory, is ignored without error.
        if (!Files.isRegularFile(inputFile)) {
            return;
        }

        try (ZipFile zipFile = new ZipFile(inputFile.toFile())) {
            AtomicLong totalEntries = new AtomicLong(zipFile.size());
            AtomicLong amountOfEntries = new AtomicLong(0);

            Enumeration<? extends ZipEntry> zipFileEntries = zipFile.entries();

            while (zipFileEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipFileEntries.nextElement();
                // Only zip entries whose name is a key of the map are extracted. Other entries,
                // and map keys absent from the zip, are ignored.
                if (!zipEntry.isDirectory() && pathMap.containsKey(zipEntry.getName())) {
                    Path path = Path.of(pathMap.get(zipEntry.getName()));
                    // Parent folders are created on demand, and an existing target file is
                    // overwritten.
                    if (path.getParent() != null) {
                        Files.createDirectories(path.getParent());
                    }
                    try (FileOutputStream stream = new FileOutputStream(path.toFile())) {
                        IOFunctions.copyData(zipFile.getInputStream(zipEntry), stream);
                    }
                }
                amountOfEntries.incrementAndGet();
                // Every zip entry counts toward progress, extracted or not, so the last one
                // reports 90 percent.
                reporter.progressUpdate((int) Math.ceil(amountOfEntries.doubleValue() / totalEntries.doubleValue() * 90.0), amountOfEntries.intValue());
            }
        }
    }

    /**
     * Normalizes the name of an entry to be saved in the zip.
     * Special characters will be replaced with #111 where 111 is the numeric value of the character.
     *
     * @param entryName The name of the entry that should be normalized
     * @param stripSpecialChars If true special characters are removed instead of being replaced
     * @return The normalized name
     */
    public String normalizeName(String entryName, boolean stripSpecialChars) {
        // Example: a/b becomes a#47b, or ab when stripping. A character with a Unicode numeric
        // value is written as that value instead of its code.
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < entryName.length(); i++) {
            char c = entryName.charAt(i);
            // Kept unchanged: ASCII letters and digits, space, hyphen, underscore and period.
            if (((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == ' ' || c == '-' || c == '_' || c == '.')) {
                name.append(c);
            } else if (!stripSpecialChars) {
                name.append('#');
                int val = Character.getNumericValue(c);
                name.append(val >= 0 ? val : (int) c);
            }
        }
        return name.toString();
    }

}
