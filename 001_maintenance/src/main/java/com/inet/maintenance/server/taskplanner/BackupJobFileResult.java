/*
 * Exposes the zip archive written by a finished BackupJob as a single FILE result for the task
 * planner. The file name is the job name plus .zip. The content is read from the path stored in
 * the job's content information, so that path must be set before getFileContent is called.
 */
package com.inet.maintenance.server.taskplanner;

import com.inet.lib.io.LazyZipInputStream;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

/**
 * FileResult for the backups.
 *
 */
public class BackupJobFileResult implements FileResult
{

    private BackupJob backupJob;

    /**
     * Creates a new instance.
     * 
     * @param backupJob the backup job that created the file result
     */
    public BackupJobFileResult( BackupJob backupJob )
    {
        this.backupJob = backupJob;
    }

    @Override
    public List<ResultFlavor> getFlavors()
    {
        return Arrays.asList( ResultFlavor.FILE );
    }

    @Override
    public void cleanup() throws Exception
    {
    }

    @Override
    public long getFileSize() throws Exception
    {
        // Reports -1 instead of measuring the archive on disk.
        return -1;
    }

    @Override
    public InputStream getFileContent() throws Exception
    {
        // Each call opens a new stream on the path stored at that moment. cleanup does nothing, so
        // the archive is left on disk after the result is used.
        return new LazyZipInputStream( Paths.get( backupJob.getContentInformation().getPath() ) );
    }

    @Override
    public String getFileContentType() throws Exception
    {
        return "application/zip";
    }

    @Override
    public String getFileName()
    {
        return backupJob.getName() + ".zip";
    }

}
