package com.inet.maintenance.server.useraccounts.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.data.GetSearchTagsRequestData;
import com.inet.maintenance.server.useraccounts.data.GetSearchTagsResponseData;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.search.HideTempAccountsSuggestedValuesFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles "maintenance_usercleanup_getsearchtags" and returns a list of tags to be shown as suggestions in the filter
 * field
 */
public class GetSearchTagsHandler extends MaintenanceHandler<GetSearchTagsRequestData, GetSearchTagsResponseData>
{

  /**
   * Get a set of tags to be used as search suggestions
   *
   * @param requestData contains the current search field value based on which the suggestions are created
   * @return a list of tags
   */
  public GetSearchTagsResponseData getSearchTags( GetSearchTagsRequestData requestData ) throws ClientMessageException
  {
    // The returned list is the response's own tag list, so tags added here go straight into the
    // response.
    GetSearchTagsResponseData responseData = new GetSearchTagsResponseData();
    ArrayList<LocalizedKey> tags = responseData.getTags();

    List<SuggestedValue> values = UserManager.getInstance().getSearchEngine().getSuggestedValues( //
        requestData.getSearchTerm(), new HideTempAccountsSuggestedValuesFilter(13, null) );

    for( SuggestedValue value : values )
    {
      // The display name is HTML-encoded because it is shown as markup in the suggestion field.
      // Equal key and name pairs are added only once.
      LocalizedKey tag = new LocalizedKey( value.getKey(),
                                           StringFunctions.encodeHTML( value.getDisplayName(), false ) );
      if( !tags.contains( tag ) )
      {
        tags.add( tag );
      }
    }

    // After sorting by key, entries with a "value:" key are trimmed from the end until at most 13
    // remain. Trimming stops at the first other key, so the result can still hold more than 13
    // tags.
    tags.sort( ( o1, o2 ) -> String.CASE_INSENSITIVE_ORDER.compare( o1.getKey(), o2.getKey() ) );
    while( tags.size() > 13 )
    {
      int lastIndex = tags.size() - 1;
      if( tags.get( lastIndex ).getKey().startsWith( "value:" ) )
      {
        tags.remove( lastIndex );
      }
      else
      {
        break;
      }
    }

    return responseData;
  }

  @Override
  public String getMethodName()
  {
    return "maintenance_usercleanup_getsearchtags";
  }

  @Override
  public GetSearchTagsResponseData invoke( GetSearchTagsRequestData data ) throws ClientMessageException
  {
    return getSearchTags( data );
  }
}
