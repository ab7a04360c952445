/*
 * Provides the "job.backup" task planner job type, which runs a user-defined backup chosen by its
 * id. getInformation builds the settings form from the stored backup definitions, a link to the
 * maintenance backup page and a hint about the storage folder, plus a condition field that selects
 * success or error handling. validate and getSummary look the selected id up again in the
 * definitions that getBackupDefinitions reads from configuration. createInstanceFrom passes that
 * id and the job's condition to a new BackupRunJob. The selected id is always read through
 * getSelectedId, which returns null for a missing or malformed property.
 */
package com.inet.maintenance.server.taskplanner;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHelper;
import com.inet.maintenance.api.backup.BackupDefinition;
import com.inet.maintenance.server.backup.BackupSettings;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creator of backup jobs.
 */
@PublicApi
public class BackupJobFactory extends JobFactory<BackupRunJob>
{
  /**
   * Property that contains the id of the {@link BackupDefinition}
   */
  public static final String PROPERTY_BACKUP_JOB_ID = "job.backup.selection";

  /**
   * Create a new factory instance.
   */
  public BackupJobFactory()
  {
    // The extension name given here is what getInformation later passes to JobInfo through
    // getExtensionName.
    super("job.backup");
  }

  @Override
  public JobInfo getInformation( @Nullable GUID id )
  {
    String name = InetMaintenanceServerPlugin.MSG.getMsg("job.backup.name");
    String description = InetMaintenanceServerPlugin.MSG.getMsg("job.backup.description");

    URL imageURL = getClass().getResource("/com/inet/maintenance/server/taskplanner/backupjob.png");
    String jobTypeName = "taskplanner.job.backup";
    // Left as a raw list because it mixes SelectField, LabelField and LinkField entries.
    ArrayList settingsFields = new ArrayList<>();
    ArrayList<LocalizedKey> options = new ArrayList<LocalizedKey>();
    // Each option key is the definition's UUID as a string, which getSelectedId later parses back
    // into a UUID.
    for( BackupDefinition def : getBackupDefinitions() )
    {
      options.add(new LocalizedKey(def.getId().toString(), def.getName()));
    }
    // When definitions exist, the first one is preselected so a new job starts with a selection
    // that validate accepts. When none exist, a label explaining this replaces the select field.
    if( options.size() > 0 )
    {
      SelectField selection = new SelectField(PROPERTY_BACKUP_JOB_ID,
                                              InetMaintenanceServerPlugin.MSG.getMsg(PROPERTY_BACKUP_JOB_ID),
                                              options);
      selection.setValue(options.get(0).getKey());
      settingsFields.add(selection);
    }
    else
    {
      settingsFields.add(new LabelField("job.backup.selection.nonedefined",
                                        InetMaintenanceServerPlugin.MSG.getMsg(PROPERTY_BACKUP_JOB_ID),
                                        InetMaintenanceServerPlugin.MSG.getMsg("job.backup.selection.nonedefined")));
    }
    //link to maintenance/backup
    {
      final String maintenanceURL = "maintenance/backup";
      // The path is appended to the root URL with no separator added. When no root URL is
      // available, a relative path one level up is used instead.
      String rootURL = SessionStore.getRootURL();
      if( rootURL != null )
      {
        rootURL += maintenanceURL;
      }
      else
      {
        rootURL = "../" + maintenanceURL;
      }
      settingsFields
                    .add(new LinkField("job.backup.hint.link",
                                       InetMaintenanceServerPlugin.MSG.getMsg("job.backup.hint"), rootURL,
                                       InetMaintenanceServerPlugin.MSG.getMsg("job.backup.hint.link")));
    }

    //add hints on path
    {
      Path backupFolder = new BackupSettings().getBackupFolder();
      // A missing backup folder is treated the same as an empty path.
      String path = backupFolder == null ? "" : backupFolder.toString();
      if( StringFunctions.isEmpty(path) )
      {
        // The "storage not set" hint is shown only when there are definitions to choose from; with
        // no definitions, the form already shows the "none defined" label.
        if( options.size() > 0 )
        {
          settingsFields.add(new LabelField("job.backup.hint.storage",
                                            "",
                                            InetMaintenanceServerPlugin.MSG.getMsg("job.backup.hint.storage.notset")));
        }
      }
      else
      {
        settingsFields.add(new LabelField("job.backup.hint.storage",
                                          "",
                                          InetMaintenanceServerPlugin.MSG.getMsg("job.backup.hint.storage", path)));
      }
    }

    // The job advertises a single result parameter, "backup.name".
    ArrayList<String> resultParameters = new ArrayList<>();
    resultParameters.add("backup.name");

    ArrayList conditionFields = new ArrayList<>();
    {
      ArrayList<LocalizedKey> errorHandlingOptions = new ArrayList<LocalizedKey>();
      errorHandlingOptions.add(new LocalizedKey("job.backup.condition.errorhandling.successful",
                                                InetMaintenanceServerPlugin.MSG.getMsg("job.backup.condition.errorhandling.successful")));
      errorHandlingOptions.add(new LocalizedKey("job.backup.condition.errorhandling.erroneous",
                                                InetMaintenanceServerPlugin.MSG.getMsg("job.backup.condition.errorhandling.erroneous")));
      SelectField errorHandling = new SelectField("job.backup.condition.errorhandling",
                                                  InetMaintenanceServerPlugin.MSG.getMsg("job.backup.condition.errorhandling"),
                                                  errorHandlingOptions);
      // The condition defaults to the "successful" option. Its key is stored in the condition
      // properties and read back by getSummary.
      errorHandling.setValue("job.backup.condition.errorhandling.successful");
      conditionFields.add(errorHandling);
    }

    return new JobInfo(getExtensionName(), name, description, imageURL, jobTypeName, new ConditionInfo(conditionFields),
                       settingsFields, resultParameters);
  }

  /**
   * @return the definition of all user defined backups.
   */
  static protected BackupDefinition[] getBackupDefinitions()
  {
    // Definitions are stored as JSON array text. Any value that is null or does not start with "["
    // is treated as having no definitions, so nothing is parsed.
    String storedValue = MaintenanceHelper.getCurrentConfiguration()
                                          .get(ConfigKey.BACKUP_DEFINITIONS.getKey(),
                                               ConfigKey.BACKUP_DEFINITIONS.getDefault());
    BackupDefinition[] definitions = null;
    if( storedValue != null && storedValue.startsWith("[") )
    {
      definitions = new Json().fromJson(storedValue, BackupDefinition[].class);
    }
    // The method never returns null, so callers can loop over the result without a null check.
    if( definitions == null )
    {
      definitions = new BackupDefinition[]{};
    }
    return definitions;
  }

  @Override
  public void validate( @Nonnull JobDefinition job, @Nullable GUID id ) throws ValidationException
  {
    // A null result covers both a missing property and a value that is not a valid UUID.
    UUID uuid = getSelectedId(job);
    if( uuid == null )
    {
      throw new ValidationException(InetMaintenanceServerPlugin.MSG.getMsg("job.backup.selection.noneselected"));
    }

    // check if the id exists
    BackupDefinition[] definitions = getBackupDefinitions();
    // The id must match a definition that still exists; a job whose backup definition was deleted
    // after saving fails validation here.
    for( BackupDefinition backupDefinition : definitions )
    {
      if( backupDefinition.getId().equals(uuid) )
      {
        return;
      }
    }
    throw new ValidationException(InetMaintenanceServerPlugin.MSG.getMsg("job.backup.selection.doesnotexist"));
  }

  public void validateCondition( @Nonnull JobDefinition job ) throws ValidationException
  {
    // nothing to check here
  }

  @Override
  protected BackupRunJob createInstanceFrom( @Nonnull JobDefinition job, @Nullable GUID id )
  {
    // No check is made here, so the UUID passed on is null if the property is missing or
    // malformed.
    return new BackupRunJob(job.getCondition(), getSelectedId(job));
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition job )
  {
    // the selected backup
    ArrayList<SummaryEntry> fieldsSummaryEntries = new ArrayList<SummaryEntry>();
    UUID uuid = getSelectedId(job);
    BackupDefinition[] definitions = getBackupDefinitions();
    boolean found = false;
    // The search stops at the first definition whose id matches.
    for( BackupDefinition backupDefinition : definitions )
    {
      if( backupDefinition.getId().equals(uuid) )
      {
        found = true;
        fieldsSummaryEntries.add(new SummaryEntry(InetMaintenanceServerPlugin.MSG.getMsg(PROPERTY_BACKUP_JOB_ID),
                                                  backupDefinition.getName()));
        break;
      }
    }
    // A deleted or unreadable selection does not fail the summary; it shows the "does not exist"
    // text instead.
    if( !found )
    {
      // must be not valid now
      fieldsSummaryEntries.add(new SummaryEntry(InetMaintenanceServerPlugin.MSG.getMsg(PROPERTY_BACKUP_JOB_ID),
                                                InetMaintenanceServerPlugin.MSG.getMsg("job.backup.selection.doesnotexist")));
    }

    //the condition
    List<SummaryEntry> conditionSummaryEntries = null;
    ConditionDefinition condition = job.getCondition();
    if( condition != null )
    {
      // The stored value is one of the two option keys from getInformation, so it can be
      // translated directly as a message key.
      String conditionErrorhandlingID = condition.getProperties().get("job.backup.condition.errorhandling");
      String conditionErrorhandlingText = InetMaintenanceServerPlugin.MSG.getMsg(conditionErrorhandlingID);
      conditionSummaryEntries = new ArrayList<SummaryEntry>();
      conditionSummaryEntries.add(new SummaryEntry(InetMaintenanceServerPlugin.MSG.getMsg("job.backup.condition"),
                                                   conditionErrorhandlingText));
    }
    return new JobSummaryInfo(fieldsSummaryEntries, conditionSummaryEntries);
  }

  public List<ResultFlavor> getResultFlavors( JobDefinition job )
  {
    // The factory declares both a file result and a text result for every job definition.
    return Arrays.asList( ResultFlavor.FILE, ResultFlavor.TEXT );
  }

  @Override
  public boolean isAvailable()
  {
    // The job type is offered only to users who hold the "configuration" permission; the
    // permission is created if it does not exist yet.
    return SystemPermissionChecker.checkAccess(Permission.valueOfExistingOrCreate("configuration"));
  }

  /**
   * Reads the id of the selected backup definition from the job.
   */
  private @Nullable UUID getSelectedId( JobDefinition job )
  {
    try
    {
      // UUID.fromString throws NullPointerException when the property is missing and
      // IllegalArgumentException when the text is malformed; both cases map to null.
      return UUID.fromString(job.getProperty(PROPERTY_BACKUP_JOB_ID));
    }
    catch( IllegalArgumentException | NullPointerException e )
    {
      // ignore
      return null;
    }
  }
}
