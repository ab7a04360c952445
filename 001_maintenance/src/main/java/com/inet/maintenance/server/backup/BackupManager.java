package com.inet.maintenance.server.backup;

import com.inet.config.ConfigKey;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupContentInformation;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.maintenance.api.backup.BackupRunningStatus;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.server.backup.restore.RestorePlanStore;
import com.inet.maintenance.server.backup.runner.BackupRunner;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Handles access to backups.
 */
public class BackupManager {

    /**
     * @return the backup directory
     */
    public Path getBackupDirectory() {
        // A null or empty location yields null; callers treat that as "no backups available".
        String backLocation = MaintenanceHelper.getCurrentConfiguration().get(ConfigKey.BACKUP_LOCATION.getKey(),
                                                                              ConfigKey.BACKUP_LOCATION.getDefault());
        Path backupDir = null;
        if (backLocation != null && !backLocation.isEmpty()) {
            try {
                backupDir = Paths.get(backLocation);
                // A missing directory is created on demand. If creation fails, the method returns
                // null instead of throwing.
                if (!Files.isDirectory(backupDir)) {
                    try {
                        Files.createDirectories(backupDir);
                    } catch (Throwable e) {
                        InetMaintenanceServerPlugin.LOGGER.error("couldn't create directory " + backupDir.toString()
                                + ".");
                        InetMaintenanceServerPlugin.LOGGER.error(e);
                        backupDir = null;
                    }
                }
            } catch (Exception e) {
                InetMaintenanceServerPlugin.LOGGER.error("couldn't resolve path " + backLocation + ".");
                InetMaintenanceServerPlugin.LOGGER.error(e);
                backupDir = null;
            }

        }
        return backupDir;
    }

    /**
     * @return all backups for which running status, details and files exist in the configured directory
     */
    public ArrayList<BackupJob> listBackupJobs() {
        // Holding the runner lock keeps running backups from rewriting backup.information files
        // while they are read and possibly re-saved here.
        synchronized (BackupRunner.LOCK) {
            HashSet<String> activeTaskKeys = new HashSet<>();
            for (BackupTask task : ServerPluginManager.getInstance().get(BackupTask.class)) {
                activeTaskKeys.add(task.getKey());
            }
            ArrayList<BackupJob> backups = new ArrayList<>();
            Path backLocation = getBackupDirectory();
            if (backLocation != null) {
                File backupDirectory = backLocation.toFile();
                // Only subfolders are candidates; loose files in the backup directory are ignored.
                File[] fileList = backupDirectory.listFiles(file -> file.isDirectory());
                if (fileList != null) {
                    for (File file : fileList) {
                        File backupFile = new File(file, "backup.information");
                        if (backupFile.isFile()) {
                            try (FileInputStream inputStream = new FileInputStream(backupFile)) {
                                // The task filtering below only changes the in-memory job. It
                                // reaches disk only when the path branch further down saves it.
                                BackupJob job = readBackupInformation(inputStream);
                                //remove tasks which don't exist anymore
                                Iterator<String> taskKeyIt = job.getTaskKeys().iterator();
                                while (taskKeyIt.hasNext()) {
                                    if (!activeTaskKeys.contains(taskKeyIt.next())) {
                                        taskKeyIt.remove();
                                    }
                                }
                                Iterator<Map.Entry<String, ArrayList<String>>> detailsIt =
                                        job.getContentInformation().getTaskDetails().entrySet().iterator();
                                while (detailsIt.hasNext()) {
                                    if (!activeTaskKeys.contains(detailsIt.next().getKey())) {
                                        detailsIt.remove();
                                    }
                                }
                                Iterator<Map.Entry<String, String>> errorsIt =
                                        job.getRunningStatus().getTaskErrors().entrySet().iterator();
                                while (errorsIt.hasNext()) {
                                    String taskKey = errorsIt.next().getKey(); // the key can also be null, we must not remove such entries
                                    // Entries under "null" are job-wide errors such as the cancel
                                    // error, not task errors, so they survive even though no task
                                    // has that key.
                                    if (!"null".equals(taskKey) && !activeTaskKeys.contains(taskKey)) {
                                        errorsIt.remove();
                                    }
                                }
                                Iterator<Map.Entry<String, Integer>> progressIt =
                                        job.getRunningStatus().getTaskProgress().entrySet().iterator();
                                while (progressIt.hasNext()) {
                                    if (!activeTaskKeys.contains(progressIt.next().getKey())) {
                                        progressIt.remove();
                                    }
                                }
                                // if the backup has come from a different system, set the contentInformation path to the correct path
                                if (!Paths.get(job.getContentInformation().getPath()).toAbsolutePath().normalize()
                                        .startsWith(backupDirectory.toPath().toAbsolutePath().normalize())) {
                                    job.getContentInformation().setPath(file.getAbsolutePath());
                                    saveBackupInformation(job);
                                }
                                backups.add(job);
                            } catch (Throwable e) {
                                InetMaintenanceServerPlugin.LOGGER.warn(e);
                            }
                        } else {
                            // Such folders are not counted as backups, and their sizes are not
                            // included in getTotalSize.
                            InetMaintenanceServerPlugin.LOGGER.warn("No backup.information in " + file.toString());
                        }
                    }
                }
            }
            return backups;
        }
    }

    /**
     * @return total size of all backup files in the configured directory
     */
    public long getTotalSize() {
        long size = 0;
        for (BackupJob job : listBackupJobs()) {
            size += job.getContentInformation().getSize();
        }
        return size;
    }

    /**
     * Deletes the backup folder belonging to the given job.
     *
     * @param job the backup to delete
     * @return true if the folder cannot be found
     * @throws IOException if the folder can't be deleted
     */
    public boolean deleteBackup(BackupJob job) throws IOException {
        String path = job.getContentInformation().getPath();

        Path backLocation = getBackupDirectory();
        if (backLocation == null) {
            return false;
        }

        // check if the finished-path is in the directory
        if (path != null && !Paths.get(path).toAbsolutePath().normalize()
                .startsWith(backLocation.toAbsolutePath().normalize())) {
            return false;
        }
        Path filePath = null;
        try {
            filePath = Paths.get(path);
            // remove the folder
            IOFunctions.deleteDir(filePath);
        } catch (IOException e) {
            // IO failures are passed on to the caller; other failures, such as an invalid path
            // string, are logged and reported as false.
            throw e;
        } catch (Exception e) {
            InetMaintenanceServerPlugin.LOGGER.error("couldn't remove directory " + path);
            InetMaintenanceServerPlugin.LOGGER.error(e);
            filePath = null;
        }
        // Reports success only when the folder is really gone afterwards.
        return filePath != null && !Files.exists(filePath);
    }

    /**
     * Download procedure for backup zips. It collects all files in the directory including the backup.information
     * which can be deserialized by {@link #importBackup(InputStream, String)}.
     *
     * @param backupJob the backup
     * @param tasks     which tasks to include
     * @param response  the servlet response
     * @throws IOException if writing to the response fails
     */
    public void downloadBackup(BackupJob backupJob, List<String> tasks, HttpServletResponse response)
            throws IOException {
        // get the file location
        response.setContentType("application/zip");
        response.setHeader("Content-Disposition", "attachment;filename=\""
                + Paths.get(backupJob.getContentInformation().getPath()).toFile().getName() + ".zip" + "\"");
        response.setHeader("Content-Transfer-Encoding", "binary");
        writeBackupZip(backupJob, tasks, response.getOutputStream());
    }

    /**
     * Writes the content of the passed backup as a zip file into the supplied outputstream.
     *
     * @param backupJob the backup job which data should get zipped
     * @param tasks     the tasks which should get included in this backup
     * @param out       Outputstream to write in
     * @throws IOException If the stream is unavailable
     */
    public void writeBackupZip(BackupJob backupJob, List<String> tasks, OutputStream out) throws IOException {
        // Works on clones so that filtering for the download never changes the stored job.
        BackupContentInformation contentInfo = backupJob.getContentInformation().clone();
        BackupRunningStatus runningStatus = backupJob.getRunningStatus().clone();
        //remove all tasks which aren't in the selection
        Iterator<String> detailsIt = new HashSet<>(contentInfo.getTaskDetails().keySet()).iterator();
        while (detailsIt.hasNext()) {
            String next = detailsIt.next();
            if (!tasks.contains(next)) {
                contentInfo.getTaskDetails().remove(next);
            }
        }
        //remove all tasks which aren't in the selection
        Iterator<String> errorsIt = new HashSet<>(runningStatus.getTaskErrors().keySet()).iterator();
        while (errorsIt.hasNext()) {
            String next = errorsIt.next();
            // A job-wide error is kept, and the exported job is marked as not finished.
            if ("null".equals(next)) {
                runningStatus.setFinished(false);
            } else if (!tasks.contains(next)) {
                runningStatus.getTaskErrors().remove(next);
            }
        }
        //remove all tasks which aren't in the selection
        Iterator<String> progressIt = new HashSet<>(runningStatus.getTaskProgress().keySet()).iterator();
        while (progressIt.hasNext()) {
            String next = progressIt.next();
            if (!tasks.contains(next)) {
                runningStatus.getTaskProgress().remove(next);
            }
        }
        BackupJob cleanedJob = new BackupJob();
        ApplicationDescription desc = ServerPluginManager.getInstance().getSingleInstance(ApplicationDescription.class);
        cleanedJob.setAppNameAndVersion(desc.getApplicationName() + " " + desc.getVersion().getMajor() + "."
                + desc.getVersion().getMinor());
        // The exported job gets a fresh id, so an imported copy cannot collide with the source
        // job.
        cleanedJob.setJobId(UUID.randomUUID());
        cleanedJob.setCreated(backupJob.getCreated());
        cleanedJob.setDefinitionId(backupJob.getDefinitionId());
        cleanedJob.setName(backupJob.getName());
        // The task keys come from the selection, not from the job. A selected task without a
        // directory still appears in the keys.
        cleanedJob.setTaskKeys(tasks);
        cleanedJob.setContentInformation(contentInfo);
        cleanedJob.setRunningStatus(runningStatus);

        try (ZipOutputStream zipOutput = new ZipOutputStream(out)) {
            // backup.information is the first entry in the zip, and importBackup reads it by this
            // exact name.
            ZipEntry entry = new ZipEntry("backup.information");
            zipOutput.putNextEntry(entry);
            // Does not close the writer, which would close the zip stream before the task files
            // are added.
            writeBackupInformation(zipOutput, cleanedJob);
            zipOutput.closeEntry();
            List<BackupTask> tasksList = ServerPluginManager.getInstance().get(BackupTask.class);
            Path fileLocationToZip = Paths.get(cleanedJob.getContentInformation().getPath());
            for (BackupTask task : tasksList) {
                // Only tasks that are both selected and registered now are zipped; the files of
                // unknown tasks are left out.
                if (!tasks.contains(task.getKey())) {
                    //this task is not part of the backup to download
                    continue;
                }
                Path taskBackupDir = fileLocationToZip.resolve(task.getKey());
                if (!Files.isDirectory(taskBackupDir)) {
                    continue;
                }
                // get all files for this task
                final ArrayList<String> files = new ArrayList<>();
                Files.walkFileTree(taskBackupDir, new SimpleFileVisitor<Path>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        // Paths are stored relative to the task folder, so entries are named
                        // "taskKey/relative/path" and extract back to the same layout.
                        files.add(taskBackupDir.relativize(file).toString());
                        return super.visitFile(file, attrs);
                    }
                });
                for (String file : files) {
                    entry = new ZipEntry(task.getKey() + "/" + file);
                    zipOutput.putNextEntry(entry);
                    File f = taskBackupDir.resolve(file).toFile();
                    try (FileInputStream input = new FileInputStream(f)) {
                        IOFunctions.copyData(input, zipOutput);
                    }
                    zipOutput.closeEntry();
                }
            }
        }
    }

    /**
     * Imports the data of the given stream as new backup. Note: After this operation the BackupJob is already present
     * in the configured backup directory.
     *
     * @param stream    input stream with zipped data. The files are extracted into a new directory
     * @param inputName the desired name for the new backup
     * @return the imported backup which is already saved. Null if the backup couldn't get imported
     * @throws IOException If the stream is unavailable or the configured backup directory is not readable
     */
    public BackupJob importBackup(InputStream stream, String inputName) throws IOException {
        // Shares the lock with the backup runner and listBackupJobs, so a listing never sees a
        // half-extracted import.
        synchronized (BackupRunner.LOCK) {
            Path createdDir = null;
            try (ZipInputStream zipStream = new ZipInputStream(stream)) {
                String backupName = inputName;
                // remove an existing zip-extension
                int extensionDotIndex = backupName.lastIndexOf('.');
                // Only a dot after the first character counts as an extension: "Backup.zip"
                // becomes "Backup", while ".zip" stays as it is.
                if (extensionDotIndex > 0) {
                    backupName = backupName.substring(0, extensionDotIndex);
                }

                Path backupDirectory = getBackupDirectory();
                if (backupDirectory == null) {
                    return null;
                }
                Path targetDir = backupDirectory.resolve(backupName);

                // check if the target directory already exists and count until a unique directory was found
                int counter = 1;
                // Picks the first free name, so the first duplicate of "Backup" becomes "Backup
                // (2)", then "Backup (3)"; the pre-increment means "(1)" is never used.
                while (Files.exists(targetDir)) {
                    targetDir = backupDirectory.resolve(backupName + " (" + ++counter + ')');
                }
                // the new backup must be located inside of the backup directory
                Path normalizedBackupDirectory = backupDirectory.toAbsolutePath().normalize();
                Path normalizedTargetDir = targetDir.toAbsolutePath().normalize();
                // Names such as ".." or "../x" would resolve outside the backup directory or onto
                // it; either case is rejected before anything is created.
                if (!normalizedTargetDir.startsWith(normalizedBackupDirectory)
                        || normalizedTargetDir.equals(normalizedBackupDirectory)) {
                    InetMaintenanceServerPlugin.LOGGER.error("invalid backup name " + inputName + ".");
                    return null;
                }
                Files.createDirectories(targetDir);
                createdDir = targetDir;

                // write the content of the imported zip into the new directory
                ZipEntry entry = null;
                BackupJob backupJob = null;
                while ((entry = zipStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        File outputFile = new File(targetDir.toFile(), entry.getName());
                        // skip entries which would be written outside of the target directory
                        if (!outputFile.toPath().toAbsolutePath().normalize()
                                .startsWith(targetDir.toAbsolutePath().normalize())) {
                            continue;
                        }
                        Files.createDirectories(outputFile.toPath().getParent());
                        if ("backup.information".equals(entry.getName())) {
                            // The stored job gets a new id, creation time and path, so an import
                            // of the same zip twice yields two distinct backups. The rewritten
                            // JSON is saved instead of the original entry bytes.
                            backupJob = readBackupInformation(zipStream);
                            // make this job a new, unique backup
                            backupJob.setCreated(System.currentTimeMillis());
                            backupJob.getContentInformation().setPath(targetDir.toString());
                            backupJob.setJobId(UUID.randomUUID());
                            ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
                            writeBackupInformation(arrayOutputStream, backupJob);
                            ByteArrayInputStream arrayInputStream =
                                    new ByteArrayInputStream(arrayOutputStream.toByteArray());
                            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                                IOFunctions.copyData(arrayInputStream, out);
                            }
                        } else {
                            try (FileOutputStream out = new FileOutputStream(outputFile)) {
                                IOFunctions.copyData(zipStream, out);
                            }
                        }
                    }
                }

                // Without backup.information the folder would still be listed later with a
                // warning, so it is removed; a failed delete is only logged.
                if (backupJob == null) {
                    // the imported file was not a valid backup. Remove the directory again to stop manager from picking up this directory
                    try {
                        IOFunctions.deleteDir(targetDir);
                    } catch (IOException e) {
                        InetMaintenanceServerPlugin.LOGGER.error(e);
                    }
                }
                return backupJob;
            } catch (IOException e) {
                // An archive that breaks off partway leaves no half-extracted backup behind; a
                // broken zip format means it is no backup.
                if (createdDir != null) {
                    IOFunctions.deleteDir(createdDir);
                }
                if (!(e instanceof ZipException)) {
                    throw e;
                }
                InetMaintenanceServerPlugin.LOGGER.error(e);
                return null;
            }

        }
    }

    /**
     * Cancels unfinished backups by setting their end time, marking them as not running and adding a cancel error.
     */
    public void cancelRunningBackups() {
        for (BackupJob job : listBackupJobs()) {
            // An end time of 0 marks a backup that never finished, so only those are stamped and
            // saved.
            if (job.getContentInformation().getEnded() == 0) {
                job.getContentInformation().setEnded(System.currentTimeMillis());
                job.getRunningStatus().setRunning(false);
                job.getRunningStatus().setWaiting(false);
                // The null key records the cancel error for the whole job rather than for one
                // task.
                job.getRunningStatus().addTaskError(null,
                                                    InetMaintenanceServerPlugin.MSG.getMsg("backup.error.canceled"));
                saveBackupInformation(job);
            }
        }
    }

    /**
     * Serializes the given backup to the backup folder as JSON.
     * 
     * @param job to serialize
     */
    public void saveBackupInformation(BackupJob job) {
        Path path = Paths.get(job.getContentInformation().getPath());
        // Replaces backup.information inside the job's folder: the JSON goes to a temporary file that is
        // moved over the old one, so a server stop during a backup never leaves the file empty or half
        // written. Failures are only logged, so callers are not told when saving fails.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            writeBackupInformation(bytes, job);
            RestorePlanStore.writeAtomically(path.resolve("backup.information"), bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            InetMaintenanceServerPlugin.LOGGER.error(e);
        }
    }

    /**
     * Reads the backup information from a stream and returns the backup.
     * 
     * @param stream the input stream
     * @return the information
     * @throws IOException if the stream doesn't have the expected content
     */
    public static BackupJob readBackupInformation(InputStream stream) throws IOException {
        // The reader is not closed, so the caller keeps control of the stream; importBackup relies
        // on this to read the next zip entries.
        InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        return (BackupJob)new Json().fromJson(reader, BackupJob.class, new HashMap<>());
    }

    /**
     * Writes the backup information as stream with JSON.
     * 
     * @param stream     the output
     * @param backupJob the backup to write
     * @throws IOException if no data can be written to stream
     */
    public static void writeBackupInformation(OutputStream stream, BackupJob backupJob) throws IOException {
        OutputStreamWriter writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
        new Json().toJson(backupJob, writer);
        // Flushing is needed because the writer buffers data, and it is never closed.
        writer.flush();
        // writer.close() would close also the stream which could be used in a following method.
    }

}
