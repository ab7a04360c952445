package com.inet.maintenance.server.taskplanner;

import com.inet.lib.io.LazyZipInputStream;
import com.inet.maintenance.api.backup.BackupJob;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A file result for backup job results.
 */
public class BackupFileResult implements FileResult
{
  private BackupJob job;

  /**
   * Create a new result instance.
   * 
   * @param job the job that holds the result
   */
  public BackupFileResult( BackupJob job )
  {
    this.job = job;
  }

  public List<ResultFlavor> getFlavors()
  {
    // only add the fileresult here
    return Arrays.asList( ResultFlavor.FILE );
  }

  public void cleanup() throws Exception
  {
    //not supported
  }

  public long getFileSize() throws Exception
  {
    // -1 reports the size as unknown, because the content is zipped lazily while it is read.
    return -1;
  }

  public @Nonnull InputStream getFileContent() throws Exception
  {
    // Zips the backup path when the stream is read, not when the result is created.
    return new LazyZipInputStream( Path.of( job.getContentInformation().getPath() ) );
  }

  public String getFileContentType() throws Exception
  {
    return "application/zip";
  }

  public @Nonnull String getFileName()
  {
    return job.getName() + ".zip";
  }

}
