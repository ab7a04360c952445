/*
 * JSON data describing one backup task for the client: a key, title, description and a restore
 * warning text; only the title has a getter.
 */
package com.inet.maintenance.server.backup;

import com.inet.annotations.JsonData;

@JsonData
public class BackupTaskEntry
{
    private String key;
    private String title;
    private String description;
    private String restoreWarningDescription;

    public BackupTaskEntry(String key, String title, String description, String restoreWarningDescription) {
        this.key = key;
        this.title = title;
        this.description = description;
        this.restoreWarningDescription = restoreWarningDescription;
    }

    public String getTitle() {
        return title;
    }
}
