/*
 * Request body holding the one search term a client sends when asking for search tags.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;

@JsonData
public class GetSearchTagsRequestData
{
  private String searchTerm;

  public String getSearchTerm()
  {
    return searchTerm;
  }
}
