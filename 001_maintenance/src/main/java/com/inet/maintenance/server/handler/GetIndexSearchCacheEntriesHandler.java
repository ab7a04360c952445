/*
 * Answers "maintenance_indexsearchcache_getentries" with the names of the registered index search
 * engines in ascending order. All the work happens in the constructor of Response, so each call
 * takes a fresh snapshot of the names.
 */
package com.inet.maintenance.server.handler;

import com.inet.annotations.JsonData;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.index.IndexSearchEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Handler that returns the sorted names of the registered {@link com.inet.search.index.IndexSearchEngine}s.
 */
public class GetIndexSearchCacheEntriesHandler extends ServiceMethod<Void, GetIndexSearchCacheEntriesHandler.Response> {

  @Override
  public short getMethodType() {
    return 1;
  }

  @Override
  public String getMethodName() {
    return "maintenance_indexsearchcache_getentries";
  }

  public Response getEntries(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    return new Response();
  }

  @Override
  public Response invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    return getEntries(request, response, data);
  }

  /**
   * Copies the engine name set into the caches list, which is the only field that the response
   * carries.
   */
  @JsonData
  public static class Response {
    private List<String> caches;
    public Response() {
      Set<String> searchEngineNames = IndexSearchEngine.getSearchEngineNames();
      this.caches = new ArrayList<>(searchEngineNames);
      // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
      this.caches.sort(String::compareTo);
    }
  }
}
