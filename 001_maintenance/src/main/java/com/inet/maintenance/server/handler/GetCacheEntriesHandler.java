package com.inet.maintenance.server.handler;

import com.inet.maintenance.api.cache.CacheExtensionDefinition;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.maintenance.server.data.GetCacheEntriesResponseData;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Handler that returns the list of registered {@link MaintenanceCacheExtension}s.
 */
public class GetCacheEntriesHandler extends ServiceMethod<Void, GetCacheEntriesResponseData> {

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_cache_getentries";
  }

  /**
   * Returns the list of possible actions to be executed and their state as {@link CacheExtensionDefinition}s.
   * The cache action of each extension is updated before.
   *
   * @param request as request
   * @param response as response
   * @param data as data
   * @return the list of all actions requested and their options and states
   * @throws IOException if something fails
   * @see MaintenanceCacheAction which is contained in {@link CacheExtensionDefinition}
   */
  public GetCacheEntriesResponseData getCacheEntries(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    List<MaintenanceCacheExtension> cacheExtensions = ServerPluginManager.getInstance().get(MaintenanceCacheExtension.class);

    ArrayList<CacheExtensionDefinition> entries = new ArrayList<>();

    // Entries keep the order returned by the plugin manager and are not sorted; an empty list
    // gives an empty response.
    for (MaintenanceCacheExtension extension : cacheExtensions) {
      // Refreshing the action before the definition is built makes its reported state current for
      // this response.
      MaintenanceCacheAction cacheAction = extension.getCacheAction();
      if (cacheAction != null) {
        cacheAction.updateAction();
      }

      // The action is fetched again here rather than reusing the refreshed instance, so an
      // extension returning a new object each call sends an action that was not updated.
      CacheExtensionDefinition entry = new CacheExtensionDefinition(extension.getTitle(), extension.getDescription(),
          extension.getDetailsMessage(), extension.getDetailsLink(), extension.getNeedsPolling(), extension.getProgress(),
          extension.getCacheAction(), extension.getAdditionalTemplate());
      entries.add(entry);
    }

    return new GetCacheEntriesResponseData(entries);
  }

  @Override
  public GetCacheEntriesResponseData invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    return getCacheEntries(request, response, data);
  }
}
