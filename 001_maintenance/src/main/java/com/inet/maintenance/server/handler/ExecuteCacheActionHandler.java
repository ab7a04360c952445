package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.server.data.ExecuteCacheActionRequestData;
import com.inet.maintenance.server.data.ExecuteCacheActionResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

/**
 * Handler that executes a cache action.
 */
public class ExecuteCacheActionHandler extends ServiceMethod<ExecuteCacheActionRequestData, ExecuteCacheActionResponseData> {

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_cache_executeaction";
  }

  /**
   * Executes a given cache action. The possible actions to be executed are the ones from {@link GetCacheEntriesHandler}
   * that are identified by their id in the request.
   *
   * @param request as request
   * @param response as response
   * @param data as data for the requested action to be exectued
   * @return As response a user-relevant success text is returned.
   * @throws IOException if something fails
   */
  public ExecuteCacheActionResponseData executeCacheAction(HttpServletRequest request, HttpServletResponse response, ExecuteCacheActionRequestData data) throws IOException {
    // Actions are looked up again on each call, so only actions registered at execution time can
    // be run.
    List<MaintenanceCacheAction> cacheActions = ServerPluginManager.getInstance().get(MaintenanceCacheAction.class);

    for (MaintenanceCacheAction action : cacheActions) {
      // The first action whose id matches runs; if ids repeat, later actions with the same id are
      // never reached. The comparison throws if an action has a null id.
      if (action.getId().equals(data.getId())) {
        String successText = action.executeAction();
        return new ExecuteCacheActionResponseData(successText);
      }
    }
    // Reached when no action matches, including when no actions are registered at all.
    throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("error.cache.noaction"));
  }

  @Override
  public ExecuteCacheActionResponseData invoke(HttpServletRequest request, HttpServletResponse response, ExecuteCacheActionRequestData data) throws IOException {
    return executeCacheAction(request, response, data);
  }
}
