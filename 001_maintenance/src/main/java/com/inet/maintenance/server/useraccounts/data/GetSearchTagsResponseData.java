/*
 * Response body holding localized search tags. getTags returns the live list, so adding to it
 * changes what is sent.
 */
package com.inet.maintenance.server.useraccounts.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import java.util.ArrayList;

@JsonData
public class GetSearchTagsResponseData
{
  private ArrayList<LocalizedKey> tags = new ArrayList<>();

  public GetSearchTagsResponseData()
  {
    super();
  }

  public ArrayList<LocalizedKey> getTags()
  {
    return tags;
  }
}
