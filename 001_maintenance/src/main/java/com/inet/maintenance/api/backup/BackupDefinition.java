package com.inet.maintenance.api.backup;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Representation of a backup definition. 
 */
@JsonData
@Schema(description = "Represents a backup definition that can be executed knowing the id")
public class BackupDefinition {
    
    @Schema(description = "The name of the backup definition", example = "Weekly System Backup")
    private String name;
    
    @Schema(description = "The unique identifier of the backup definition", example = "550e8400-e29b-41d4-a716-446655440000")
    private String id;
    
    @Schema(description = "List of backup tasks/items to be included in this backup", example = "[\"system\", \"database\", \"files\"]")
    private ArrayList<String> items;
    
    @Schema(description = "Number of backup versions to keep", example = "10")
    private int numberOfVersions = 10;

    @Schema(description = "Whether all registered backup tasks are backed up instead of only the items", example = "true")
    private Boolean allTasks;

    /**
     * Get the name of a backup definition.
     * 
     * @return the name;
     */
    public String getName() {
      return name;
    }
  
    /**
     * Set the name of the backup definition. 
     * 
     * @param name the name to set
     */
    public void setName( String name ) {
      this.name = name;
    }

    /**
     * Get the unique ID of this backup definition. 
     * 
     * @return a unique UUID to this backup definition. May be null if not set or not a valid UUID.
     */
    public UUID getId() {
      // A null id or text that is not a valid UUID yields null instead of an exception, so callers
      // must check for null. Each call parses again and returns a new UUID.
      try {
        return UUID.fromString( id );
      } catch (IllegalArgumentException | NullPointerException e) {
        return null;
      }
    }
  
    /** 
     * Set a unique ID for this backup definition.
     * 
     * @param id a unique UUID for this backup definition; may be null.
     */
    public void setId( UUID id ) {
      // The id is kept as its string form, and null clears it.
      this.id = id == null? null : id.toString();
    }

    /** 
     * The task keys that specify what should be backuped.
     * 
     * @return the taskkeys.
     */
    public ArrayList<String> getItems() {
      return items;
    }
  
    /**
     * Set all the task keys this backup definition will backup.
     * 
     * @param taskKeys the tasks to backup.
     */
    public void setItems(ArrayList<String> taskKeys) {
      // The given list is stored as is, not copied, so later changes by the caller show up here.
      this.items = taskKeys;
    }
  
    /**
     * How many backup versions should be saved?
     * 
     * @return the number of versions that should be saved.
     */
    public int getNumberOfVersions() {
      return numberOfVersions;
    }
  
    /**
     * How many backup versions should be saved?
     * 
     * @param numberOfVersions the number of versions that should be saved.
     */
    public void setNumberOfVersions(int numberOfVersions) {
      this.numberOfVersions = numberOfVersions;
    }

    /**
     * Should all registered backup tasks be backed up, instead of only the items?
     * 
     * @return true for all tasks; false or null (older definitions) for the items only.
     */
    public Boolean getAllTasks() {
      // This may be null, which means the same as false. Unboxing it straight into a boolean would
      // throw a NullPointerException.
      return allTasks;
    }

    /**
     * Should all registered backup tasks be backed up, instead of only the items?
     * 
     * @param allTasks true for all tasks; false or null for the items only.
     */
    public void setAllTasks(Boolean allTasks) {
      this.allTasks = allTasks;
    }

  }
