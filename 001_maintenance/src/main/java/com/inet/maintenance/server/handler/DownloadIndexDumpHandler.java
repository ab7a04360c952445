/*
 * Streams a plain-text dump of one named search index to the client as a file download. The method
 * first requires configuration permission, then reads the index name from the "name" request
 * parameter and looks up its engine. It writes the engine's dump through a 65536-byte buffered
 * UTF-8 PrintStream onto the response. A missing name or an unknown engine becomes a client
 * message.
 */
package com.inet.maintenance.server.handler;

import com.inet.http.ClientMessageException;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.search.index.IndexSearchEngine;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Handler that dumps the content of a search index and delivers it as HTTP response body.
 */
public class DownloadIndexDumpHandler extends ServiceMethod<Void, Void> {

  @Override
  public String getMethodName() {
    return "maintenance_cache_downloadindexdump";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  /**
   * Downloads an dump of an index.
   *
   * @param request  as request
   * @param response as response
   * @param data     as data (always null)
   * @throws IOException if something fails
   */
  public Void downloadIndexDump(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    // The permission check comes first, so callers without access get no name lookup and no
    // response headers.
    if (!SystemPermissionChecker.checkAccess(Permission.CONFIGURATION)) {
      throw new AccessDeniedException(Permission.CONFIGURATION);
    }

    String name = request.getParameter("name");
    if (StringFunctions.isEmpty(name)) {
      throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("error.indexdump.noname"));
    }

    IndexSearchEngine searchEngine = IndexSearchEngine.getSearchEngine(name);
    if (searchEngine == null) {
      throw new ClientMessageException(InetMaintenanceServerPlugin.MSG.getMsg("error.indexdump.notfound", name));
    }

    // Each character other than a letter, digit, dot, underscore or hyphen becomes an underscore,
    // so "my index/a" gives "my_index_a_dump.txt".
    ServletUtils.setContentDisposition(response, name.replaceAll("[^a-zA-Z0-9._-]", "_") + "_dump.txt", false);
    response.setContentType("text/plain; charset=utf-8");
    ServletOutputStream responseOut = response.getOutputStream();
    // Autoflush is off, so data goes out only when the buffer fills or when the stream is closed
    // at the end of the try block.
    try (PrintStream printStream = new PrintStream(new FastBufferedOutputStream(responseOut, 65536), false, StandardCharsets.UTF_8)) {
      // Holds the stream's monitor for the whole dump, which is the same lock PrintStream's own
      // write methods take.
      synchronized (printStream) {
        searchEngine.dumpTo(printStream);
      }
    }

    // The body has already been written to the response, so there is no return value.
    return null;
  }

  @Override
  public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, Void data) throws IOException {
    return downloadIndexDump(request, response, data);
  }

}
