package com.inet.maintenance.server.backup.restore;

import com.inet.lib.json.Json;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.server.backup.BackupArchive;
import com.inet.maintenance.server.backup.BackupArchiveLimits;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Makes the private copy of a backup that a restore reads: either a copy of a stored backup folder or
 * the safe extraction of a backup archive. The copy lies in the folder "staged-backup" of the restore
 * workspace and has the layout of a backup folder: backup.information, the backup.manifest sidecar
 * and one folder per task key.
 */
public class RestoreStaging {

    private static final String STAGED_FOLDER = "staged-backup";

    private static final String BACKUP_INFORMATION = "backup.information";

    /**
     * A backup job together with the folder that a restore reads.
     */
    public static final class StagedRestore {
        private final BackupJob job;
        private final Path path;

        /**
         * Creates a staged restore.
         *
         * @param job the backup job
         * @param path the staged copy, or null when the restore reads the source backup in place
         */
        public StagedRestore(BackupJob job, Path path) {
            this.job = job;
            this.path = path;
        }

        public BackupJob getJob() {
            return job;
        }

        /** The staged copy, or null when the restore reads the source backup in place. */
        public Path getPath() {
            return path;
        }
    }

    /**
     * Copies the folder of a stored backup into the workspace. Links and special files in the backup
     * are rejected.
     *
     * @param job the stored backup
     * @param workspace the restore workspace
     * @return the job with the staged copy
     * @throws IOException if the backup has no folder, holds an unsupported file or cannot be copied
     */
    public StagedRestore stageBackup(BackupJob job, Path workspace) throws IOException {
        if (job.getContentInformation() == null || job.getContentInformation().getPath() == null) {
            throw new IOException("The selected backup has no source path");
        }
        Path source = Path.of(job.getContentInformation().getPath()).toAbsolutePath().normalize();
        // With NOFOLLOW_LINKS, a link to a folder is rejected here instead of being copied from
        // its target.
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Backup source is not a regular directory: " + source);
        }
        Path target = workspace.resolve(STAGED_FOLDER).toAbsolutePath().normalize();
        // walkFileTree does not follow links by default, so a link inside the backup reaches
        // visitFile and is rejected there.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            // The first visit is the source folder itself, which maps to target. So target is
            // created here and must not exist yet.
            @Override
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
                    throws IOException {
                // createDirectory fails if the folder exists, so a copy never merges into old data.
                Files.createDirectory(target.resolve(source.relativize(directory).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                // The attributes describe the entry itself, not a link target, so devices, pipes
                // and links all fail here.
                if (Files.isSymbolicLink(file) || !attributes.isRegularFile()) {
                    throw new IOException("Backup source contains an unsupported file: " + file);
                }
                // Relative paths are resolved as strings, because Path.resolve throws for a path
                // of another file system provider. Without REPLACE_EXISTING an existing file makes
                // the copy fail.
                Files.copy(file, target.resolve(source.relativize(file).toString()), LinkOption.NOFOLLOW_LINKS,
                    StandardCopyOption.COPY_ATTRIBUTES);
                return FileVisitResult.CONTINUE;
            }
        });
        return new StagedRestore(job, target);
    }

    /**
     * Extracts a backup archive into the workspace within the given limits and reads its backup job.
     * Entries are written as new regular files only; entries that leave the staging folder, repeat a
     * name or exceed a limit stop the extraction. Top-level files count as metadata, everything below
     * a task folder as payload.
     *
     * @param zip the backup archive
     * @param workspace the restore workspace
     * @param limits the limits for entries, bytes and free space
     * @return the job read from the archive's backup.information, with the staged copy
     * @throws IOException if the archive cannot be read, is unsafe, exceeds a limit or is not a backup
     */
    public StagedRestore importArchive(Path zip, Path workspace, BackupArchiveLimits limits) throws IOException {
        if (!Files.isRegularFile(zip, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The restore archive is not a regular file: " + zip);
        }
        Path target = workspace.resolve(STAGED_FOLDER).toAbsolutePath().normalize();
        // Fails if the staging folder already exists, so an extraction never mixes with files left
        // from an earlier run.
        Files.createDirectory(target);
        BackupArchive archive = BackupArchive.openStaging(target);
        // Decompressed bytes of all entries may use the free space above the reserve, capped by
        // the total budget.
        long totalBudget = limits.availableBytes(target);
        long totalBytes = 0;
        long metadataBytes = 0;
        int entryCount = 0;
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Directory entries count too. The check comes before anything of the entry is
                // written.
                if (++entryCount > limits.getMaxEntries()) {
                    throw new IOException("The restore archive has more than " + limits.getMaxEntries() + " entries");
                }
                if (entry.isDirectory()) {
                    archive.createDirectories(entry.getName());
                    continue;
                }
                // Example: "backup.manifest" has no '/' and counts as metadata;
                // "general.configuration/data" counts as payload.
                boolean metadata = entry.getName().indexOf('/') < 0;
                long written;
                try (OutputStream output = archive.openNewOutput(entry.getName())) {
                    // Example: with a metadata limit of 1000 and 700 bytes already written, the
                    // next metadata entry may have at most min(maxEntryBytes, 300) bytes.
                    long entryLimit = metadata
                        ? Math.min(limits.getMaxEntryBytes(), limits.getMaxMetadataBytes() - metadataBytes)
                        : limits.getMaxEntryBytes();
                    // The total budget caps every entry as well. Once a budget is used up the
                    // limit is 0, and only empty entries still pass.
                    written = copyBounded(input, output, Math.min(entryLimit, totalBudget - totalBytes),
                        entry.getName());
                }
                // Counts the decompressed bytes actually read, not the sizes that the entry header
                // states.
                totalBytes += written;
                if (metadata) {
                    metadataBytes += written;
                }
            }
        }
        // backup.information must be a top-level regular file; it is checked only after the whole
        // archive is extracted.
        Path information = target.resolve(BACKUP_INFORMATION);
        if (!Files.isRegularFile(information, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("The restore archive contains no " + BACKUP_INFORMATION);
        }
        BackupJob job;
        try {
            // A parse error of the Json library is rethrown as IOException, so callers only handle
            // IOException. Files.readString also fails on malformed UTF-8.
            job = new Json().fromJson(Files.readString(information, StandardCharsets.UTF_8), BackupJob.class);
        } catch (RuntimeException e) {
            throw new IOException("The backup information of the restore archive is invalid", e);
        }
        // A null result is reported apart from a parse error.
        if (job == null) {
            throw new IOException("The backup information of the restore archive is empty");
        }
        return new StagedRestore(job, target);
    }

    /** Copies the current entry and fails as soon as more than limit bytes are decompressed. */
    private static long copyBounded(InputStream input, OutputStream output, long limit, String name)
            throws IOException {
        byte[] buffer = new byte[8192];
        long written = 0;
        int read;
        // ZipInputStream returns -1 at the end of the current entry, not at the end of the
        // archive.
        while ((read = input.read(buffer)) > 0) {
            written += read;
            // The limit is checked before writing, so no byte over the limit is ever written. An
            // entry of exactly limit bytes passes.
            if (written > limit) {
                throw new IOException("The restore archive entry exceeds the extraction limits: " + name);
            }
            output.write(buffer, 0, read);
        }
        return written;
    }
}
