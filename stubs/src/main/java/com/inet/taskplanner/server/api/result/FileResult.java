// Stand-in for the host server's class com.inet.taskplanner.server.api.result.FileResult (the real server is not part of this project).
package com.inet.taskplanner.server.api.result;

import java.io.InputStream;

/**
 * A result that is a file.
 */
public interface FileResult extends Result
{
    /**
     * Frees what the result holds once it is handled.
     *
     * @throws Exception if that fails
     */
    void cleanup() throws Exception;

    /**
     * @return the size in bytes, -1 if unknown
     * @throws Exception if the size cannot be read
     */
    long getFileSize() throws Exception;

    /**
     * @return the content; the caller closes it
     * @throws Exception if the content cannot be read
     */
    InputStream getFileContent() throws Exception;

    /**
     * @return the content type
     * @throws Exception if it cannot be told
     */
    String getFileContentType() throws Exception;

    /**
     * @return the file name
     */
    String getFileName();
}
