package com.inet.maintenance.server.handler;

import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceExtension;
import com.inet.maintenance.server.data.InitResponseData;
import com.inet.maintenance.server.data.MaintenanceExtensionDefinition;
import com.inet.persistence.MaintenanceMode;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ProcessStarter;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Handler that requests initial configuration.
 */
public class InitHandler extends ServiceMethod<Void, InitResponseData> {

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_init";
  }

  /**
   * Assembles content displayed in the start screen of the maintenance UI and returns it.
   *
   * @param request as request
   * @param response as response
   * @param data as data
   * @return the active maintenance extensions sorted by name, whether a restart is possible and a warning if the
   *         maintenance mode is enabled
   * @throws IOException if something fails
   */
  public InitResponseData buildInitData(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    InitResponseData responseData = new InitResponseData();
    // Restarting is only offered when a process starter is running that can bring the server back
    // up.
    responseData.setRestartPossible(ProcessStarter.isProcessStarterRunning());

    List<MaintenanceExtension>manageExtensions = ServerPluginManager.getInstance().get(MaintenanceExtension.class);

    ArrayList<MaintenanceExtensionDefinition> defs = new ArrayList<>();
    // Inactive extensions are left out and not shown on the start screen.
    for (MaintenanceExtension extension : manageExtensions) {
      if (!extension.isActive()) {
        continue;
      }
      defs.add(new MaintenanceExtensionDefinition(extension.getId(), extension.getName(), extension.getHtmlPage(), extension.getHelpKey()));
    }
    // The sort ignores case so names like "alpha" and "Beta" appear in that order; it throws if an
    // extension name is null.
    Collections.sort(defs, new Comparator<MaintenanceExtensionDefinition>() {

      @Override
      public int compare(MaintenanceExtensionDefinition o1, MaintenanceExtensionDefinition o2) {
        return o1.getName().compareToIgnoreCase(o2.getName());
      }
    });
    responseData.setExtensions(defs);

    // Any maintenance state other than NONE triggers the warning, for example while a programdata
    // path change is in progress.
    if (MaintenanceMode.NONE != MaintenanceMode.getState()) {
      responseData.setServerShutdownWarning(InetMaintenanceServerPlugin.MSG.getMsg("maintenance.enabled.warning"));
    }

    return responseData;
  }

  @Override
  public InitResponseData invoke(HttpServletRequest request, HttpServletResponse response, Void data) throws IOException {
    return buildInitData(request, response, data);
  }

}
