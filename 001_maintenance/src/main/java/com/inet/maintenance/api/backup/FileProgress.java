package com.inet.maintenance.api.backup;

import com.inet.annotations.InternalApi;

/**
 * A interface for a file copy progress updater.
 */
@InternalApi
public interface FileProgress {

    /**
     * Notify about the increased progress.
     *
     * @param overallPercent the percent
     * @param amountOfEntries the number of files already copied
     */
    void progressUpdate(int overallPercent, int amountOfEntries);
}
