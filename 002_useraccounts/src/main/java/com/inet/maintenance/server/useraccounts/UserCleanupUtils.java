package com.inet.maintenance.server.useraccounts;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.maintenance.api.usercleanup.User;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLocked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Utility class for user cleanup.
 */
public class UserCleanupUtils {

  /**
   * The dates ranges for the search engine, and utility data for date range search
   */
  @JsonData
  public static final class Ranges {

    private long minDate = Long.MAX_VALUE;

    private long maxDate = 0L;

    private long count = 0L;

    private Range[] dates = null;

    public long getCount() {
      return count;
    }

    public Range[] getDates() {
      return dates;
    }

    public long getMaxDate() {
      return maxDate;
    }

    public long getMinDate() {
      return minDate;
    }
  }

  /**
   * An object that represents a time span.
   */
  @JsonData
  public static final class Range {

    private long start = 0L;

    private long end = 0L;

    @SuppressWarnings("unused")
    private Range() {
    }

    public Range(long start, long end) {
      this.start = start;
      this.end = end;
    }

    /**
     * Gets start date.
     *
     * @return start date.
     */
    public long getStart() {
      return start;
    }

    /**
     * Gets end date.
     *
     * @return end date.
     */
    public long getEnd() {
      return end;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
      return "Start:" + start + ", End:" + end;
    }
  }

  /**
   * A range is a segment (interval) between two dates (limits included). This method takes the first entry in the search
   * engine as reference (the older entry) and creates 100 different ranges/segments of equal length
   * whose last segment coincides with the last element in the search engine (the most recent entry). If the first
   * element available is exactly the first day of the unix time, then it will be omitted and the ranges start one day
   * before the second element, with an additional first segment starting at 0.
   *
   * @return the dates and utility data for date range search.
   */
  public static Ranges calculateRanges(){
    UserManager userManager = UserManager.getRecoveryEnabledInstance();
    SearchTag tag = userManager.getSearchEngine().getTag("lastaccess");
    Ranges ranges = new Ranges();

    ranges.count = userManager.getIndexCount();
    // When the index is empty or has no lastaccess tag, min and max stay at the current time, so
    // all segments collapse onto one instant.
    ranges.minDate = System.currentTimeMillis();
    ranges.maxDate = System.currentTimeMillis();
    if (ranges.count != 0 && tag != null) {
      Object minToken = userManager.getSearchEngine().getMinToken(tag);
      if (minToken != null && minToken instanceof Long) {
        ranges.minDate = ((Long)minToken).longValue();
      }

      Object maxToken = userManager.getSearchEngine().getMaxToken(tag);
      if (maxToken != null && maxToken instanceof Long) {
        ranges.maxDate = ((Long)maxToken).longValue();
      }
    }

    // The array always holds exactly 100 segments; when offset is 1, slot 0 holds the extra
    // segment from 0 and the other 99 share the span from minDate to maxDate.
    ranges.dates = new Range[100];
    int offset = 0;
    long minDate = ranges.minDate;
    // A zero minimum is treated as an entry without a real access date. It is skipped, and the
    // next value in the index, less one day, becomes the start of the regular segments.
    if (ranges.minDate == 0 && tag != null) {
      // special case: the minimum is 0, so use the next value in the index instead
      Iterator<?> iter = userManager.getSearchEngine().createValuesIterator(tag, true);
      if (iter.hasNext()) {
        iter.next();
        if (iter.hasNext()) {
          minDate = (Long)iter.next()-86400000L; // remove one day
          // add a special segment that starts at 0
          offset = 1;
          // This segment ends at minDate and the first regular segment also starts at minDate, so
          // the boundary value falls in both.
          ranges.dates[0] = new Range(0, minDate);
        }
      }
    }

    // This is the segment length as a double, so rounding errors do not add up. For example, min
    // 0, max 1000 and 100 segments give a length of 10.0, so the segments are [0,10], [11,20] and
    // so on.
    double div = (double)(ranges.maxDate - minDate) / (double)(ranges.dates.length - offset);
    // Each segment starts one millisecond after the previous end, so adjacent segments never
    // overlap. The first start comes out as exactly minDate.
    long prev = minDate -1;
    for (int i=offset; i<ranges.dates.length; i++) {
      long startDay = prev + 1;
      // The end is computed from minDate instead of from prev, so the last end is always exactly
      // maxDate. If the span is shorter than the number of segments, some segments can end before
      // they start.
      long endDay = Math.round(minDate + div*(i+1-offset));
      prev = endDay;
      ranges.dates[i] = new Range(startDay, endDay);
    }

    return ranges;
  }

  /**
   * Transforms a list of <code>SearchResultEntry&lt;GUID&gt;</code> (search results) to a list of
   * <code>User</code> (entries to be shown in the client).
   *
   * @param users
   *          list of <code>SearchResultEntry&lt;GUID&gt;</code> (search results)
   * @return a list of <code>User</code> (entries to be shown in the client).
   */
  public static List<User> createUserList(List<SearchResultEntry<GUID>> users) {
    List<User> userList = new ArrayList<>(users.size());

    UserManager mgr = UserManager.getRecoveryEnabledInstance();
    for (SearchResultEntry<GUID> r : users) {
      GUID guid = r.getId();
      UserAccount user = mgr.getUserAccount(guid);
      // Index entries whose account no longer exists are dropped, so the result can be shorter
      // than the input.
      if (user == null) {
        continue; // user account not found
      }
      long storageSpace = mgr.getAccountFileSize(guid);
      userList.add(new User(guid, //
          user.getDisplayName(), //
          user.getLastAccess(), //
          storageSpace, //
          (String)user.getValue(UsersAndGroups.FIELD_USER_LOCKED) //
      ));
    }
    return userList;
  }

  /**
   * Searches all user accounts whose last access date is between <code>firstTimeStamp</code> (included) and
   * <code>secondTimeStamp</code> (included), and according to the account is locked status and matching the search term if specified, and returns
   * search results.
   *
   * @param mgr a UserManager in recovery mode
   * @param searchTerm text used to search accounts.
   * @param firstTimeStamp first time stamp.
   * @param secondTimeStamp second time stamp.
   * @param includeLocked return also locked user accounts
   * @return a <code>SearchResult<GUID></code> with the results matching the search criteria.
   */ 
  public static SearchResult<GUID> searchUsers(UserManager mgr, String searchTerm, long firstTimeStamp, long secondTimeStamp, boolean includeLocked) {
    List<SearchCondition> searchCondition = new ArrayList<>();
    searchCondition.add(new SearchCondition("lastaccess", SearchCondition.SearchTermOperator.BETWEEN, new Object[]{firstTimeStamp, secondTimeStamp}));

    if (!includeLocked) {
      searchCondition.add(new SearchCondition("locked", SearchCondition.SearchTermOperator.Equals, SearchTagLocked.valueAsInt(false)));
    }

    TextSearchCommandBuilder searchCommand = new TextSearchCommandBuilder(mgr.getSearchEngine(), searchTerm);
    // This adds the date and lock conditions to the expression of a freshly built command, which
    // is then discarded. The actual search below receives the conditions directly.
    searchCommand.build().getSearchExpression().addAll(searchCondition);

    HttpSession session = SessionStore.getHttpSession(false);
    // The search ID is derived from the HTTP session, so searches from one session share an ID.
    // Without a session, no ID is passed.
    SearchID searchId = session == null ? null : new SearchID("maintenance_" + session.getId()); 
    return mgr.search(searchTerm, //
          searchCondition, //
          Collections.emptyList(), //
          10000, //
          searchId);
  }
}
