package com.inet.maintenance.server.useraccounts.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.useraccounts.data.GetSearchTagsRequestData;
import com.inet.maintenance.server.useraccounts.data.GetSearchTagsResponseData;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetch all search tags from the server matching a search string. The search string is the term entered in the
 * search box on the client side.
 */
public class SearchTagsHandler extends MaintenanceHandler<GetSearchTagsRequestData, GetSearchTagsResponseData> {
    /**
     * Fetch all search tags from the server matching a search string. The search string is the term entered in the
     * search box on the client side.
     *
     * @param requestData the search string
     * @return the sorted list of search tags, shortened by trailing value tags to at most 13 entries where possible
     * @throws ClientMessageException Will yield an error message displayed in the client
     */
    public GetSearchTagsResponseData getSearchTags(final GetSearchTagsRequestData requestData)
            throws ClientMessageException {
        GetSearchTagsResponseData resp = new GetSearchTagsResponseData();
        ArrayList<LocalizedKey> tagList = resp.getTags();
        // At most 13 suggestions are requested.
        List<SuggestedValue> tags = UserManager.getInstance().getSearchEngine()
                .getSuggestedValues(requestData.getSearchTerm(), 13, null);
        for (SuggestedValue tag : tags) {
            // Display names are HTML-encoded before being sent to the client.
            LocalizedKey localizedKey = new LocalizedKey(tag.getKey(),
                    StringFunctions.encodeHTML(tag.getDisplayName(), false));
            // Duplicate keys are skipped, which relies on LocalizedKey equality.
            if (!tagList.contains(localizedKey)) {
                tagList.add(localizedKey);
            }
        }
        // Keys are sorted ignoring case, so "value:" tags fall after keys that sort earlier
        // alphabetically.
        tagList.sort((key1, key2) -> String.CASE_INSENSITIVE_ORDER.compare(key1.getKey(), key2.getKey()));
        // Only trailing "value:" tags are trimmed; if the last entry is another kind, the list may
        // stay longer than 13.
        while (tagList.size() > 13) {
            int removePosition = tagList.size() - 1;
            if (tagList.get(removePosition).getKey().startsWith("value:")) {
                tagList.remove(removePosition);
            } else {
                break; // Because the value tags are sorted last and the list is full.
            }
        }
        return resp;
    }

    public String getMethodName() {
        return "maintenance_usercleanup_getsearchtags";
    }

    @Override
    public GetSearchTagsResponseData invoke(GetSearchTagsRequestData requestData) throws ClientMessageException {
        return getSearchTags(requestData);
    }
}
