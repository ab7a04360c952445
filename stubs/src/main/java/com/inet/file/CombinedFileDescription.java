// Stand-in for the host server's class com.inet.file.CombinedFileDescription (the real server is not part of this project).
package com.inet.file;

import com.inet.file.FileCombiner.CombinedFile;

/**
 * Registers a combined file under a name for a module.
 */
public class CombinedFileDescription
{
    private final String       module;

    private final int          priority;

    private final String       fileName;

    private final CombinedFile file;

    /**
     * @param module the module, e.g. "remotegui"
     * @param priority the order among the files of the same name (lower first)
     * @param fileName the name the file is served under
     * @param file the file
     */
    public CombinedFileDescription( String module, int priority, String fileName, CombinedFile file )
    {
        this.module = module;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * @return the priority
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * @return the name the file is served under
     */
    public String getFileName()
    {
        return fileName;
    }

    /**
     * @return the file
     */
    public CombinedFile getFile()
    {
        return file;
    }
}
