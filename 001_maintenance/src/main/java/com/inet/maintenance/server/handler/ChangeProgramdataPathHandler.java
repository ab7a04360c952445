/*
 * Handles the "maintenance_changepath" call, which either moves the server onto a new program data
 * folder and restarts every node, or hands a copy job to ProgramDataCopier. The target folder is
 * the requested directory plus the last name element of the current persistence folder. The call
 * is refused while the copier reports that it is running.
 */
package com.inet.maintenance.server.handler;

import com.inet.config.internal.NodeRestarter;
import com.inet.http.ClientMessageException;
import com.inet.logging.EventLog;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.server.data.ChangeProgramdataPathRequestData;
import com.inet.maintenance.server.data.ValidatePathResponseData;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Handler that triggers the change of the path to the programdata or initializes a programdata copy operation.
 */
public class ChangeProgramdataPathHandler extends ServiceMethod<ChangeProgramdataPathRequestData, Void> {

  /**
   * COPY starts the copier, and NEW rewrites the configured paths in place and then restarts; any
   * other action value returns null without doing anything.
   */
  public enum ChangeAction {
    COPY,
    NEW
  }

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_changepath";
  }

  /**
   * Changes the path to programdata.
   *
   * @param request as request
   * @param response as response
   * @param data as data
   * @return nothing
   * @throws IOException if something fails
   */
  public Void changeProgramdataPath(HttpServletRequest request, HttpServletResponse response, ChangeProgramdataPathRequestData data) throws IOException {
    // Blocks a second change while a copy is in progress, so two jobs never work on the program
    // data at once.
    if (ProgramDataCopier.getInstance().isRunning()) {
      throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("programdata.alreadyRunning"));
    }
    Path orgPath = ((FilePersistence)Persistence.getRecoveryEnabledInstance()).getPersistenceFolder();
    // For example, a persistence folder /opt/app/data and a requested path /mnt/new give the
    // target /mnt/new/data.
    Path targetPath = Path.of(data.getPath()).resolve(orgPath.getFileName());
    if (data.getAction() == ChangeAction.NEW) {
      try {
        // Maintenance mode is on while event logs are closed and paths are rewritten; the finally
        // block ends it even when creating the directory or rewriting the paths throws.
        MaintenanceMode.start();
        EventLog.closeAll();
        ProgramDataCopier.getInstance().reset();
        // The directory is created only when the client reported the path status as UNKNOWN, and
        // any failure is turned into a client message that names the target path.
        if (data.getType() == ValidatePathResponseData.PathStatus.UNKNOWN) {
          try {
            Files.createDirectories(targetPath);
          } catch (Throwable e) {
            throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("programdata.createDir.error", targetPath));
          }
        }
        ProgramDataCopier.rewriteConfigPaths(orgPath, targetPath);
      } finally {
        MaintenanceMode.finish();
      }
      // Reached only if no exception was thrown, and only after maintenance mode has been
      // finished.
      NodeRestarter.restartAllServerNodes();
    } else if (data.getAction() == ChangeAction.COPY) {
      // The copier receives the path as the client sent it, not targetPath.
      ProgramDataCopier.getInstance().start(data.getType(), data.getPath());
      return null;
    }
    return null;
  }

  @Override
  public Void invoke(HttpServletRequest request, HttpServletResponse response, ChangeProgramdataPathRequestData data) throws IOException {
    return changeProgramdataPath(request, response, data);
  }
}
