package com.inet.maintenance.server.handler;

import com.inet.maintenance.server.data.GetProgramdataResponseData;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.persistence.file.FilePersistenceFactory;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Handler that returns the currently used program data path configuration.
 */
public class GetProgramdataHandler extends ServiceMethod<Void, GetProgramdataResponseData> {
  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_getprogramdata";
  }

  /**
   * Returns the path of the programdata, the configured working directory and more information to be displayed in the
   * UI.
   *
   * @param request as request
   * @param response as response
   * @param data as data
   * @return the currently configured path and additional information in a data object
   * @throws IOException if something fails
   */
  public GetProgramdataResponseData getProgramdata(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    FilePersistenceFactory factory = FilePersistenceFactory.createFilePersistenceFactory(null);
    FilePersistence persistence = (FilePersistence)Persistence.getRecoveryEnabledInstance();
    // The base path with configuration applied is compared to the default one without it, so the
    // UI can show the unconfigured default only when it differs.
    Path def = factory.getDefaultBasePath(true);
    Path unconfigured = factory.getDefaultBasePath(false);
    GetProgramdataResponseData responseData = new GetProgramdataResponseData(def.toString());
    // isSameFile checks whether both paths point to the same file on disk, not just whether the
    // strings are equal, and it throws IOException if either path cannot be accessed.
    if (!Files.isSameFile(def, unconfigured)) {
      responseData.setUnconfiguredpath(unconfigured.toString());
    }
    // Only the last name element of the persistence folder is sent, matching the folder name that
    // ChangeProgramdataPathHandler appends to a new target path.
    responseData.setWorkingDir(persistence.getPersistenceFolder().getFileName().toString());
    // The copier state is read without locking, so progress, path, error and finished flag may
    // come from slightly different moments of a running copy.
    responseData.setProgress(ProgramDataCopier.getInstance().getProgress());
    responseData.setChangedPath(ProgramDataCopier.getInstance().getPath());
    responseData.setError(ProgramDataCopier.getInstance().getError());
    responseData.setFinished(ProgramDataCopier.getInstance().isFinished());
    return responseData;
  }

  @Override
  public GetProgramdataResponseData invoke(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    return getProgramdata(request, response, data);
  }
}
