package com.inet.maintenance.server.useraccounts;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.maintenance.api.usercleanup.User;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchID;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLocked;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for the usercleanup solution
 */
public class UserCleanupUtils
{
    /**
     * Information about Ranges of lastaccess dates with the total number of considered users
     */
    @JsonData
    public static final class Ranges
    {
        /**
         * The total number of user accounts which are considered
         */
        private long  count   = 0;

        /**
         * The minimal lastaccess date
         */
        private long  minDate = Long.MAX_VALUE;

        /**
         * The maximum lastaccess date
         */
        private long  maxDate = 0;

        /**
         * The ranges of lastaccess dates
         */
        private Range dates[] = null;

        /**
         * @return the total number of user accounts which are considered
         */
        public long getCount()
        {
            return count;
        }

        /**
         * @return the ranges of lastaccess dates
         */
        public Range[] getDates()
        {
            return dates;
        }

        /**
         * @return the maximum lastaccess date
         */
        public long getMaxDate()
        {
            return maxDate;
        }

        /**
         * @return the minimal lastaccess date
         */
        public long getMinDate()
        {
            return minDate;
        }
    }

    /**
     * A single time range
     */
    @JsonData
    public static final class Range
    {
        /**
         * The start date of the range
         */
        private long start = 0;

        /**
         * The end date (inclusive) of the range
         */
        private long end   = 0;

        @SuppressWarnings("unused")
        private Range()
        {
        }

        /**
         * Creates a new instance
         * 
         * @param start start date of a time range in milliseconds
         * @param end end date of a time range in milliseconds
         */
        public Range( long start, long end )
        {
            super();
            this.start = start;
            this.end = end;
        }

        /**
         * Gets the start date.
         * 
         * @return milliseconds
         */
        public long getStart()
        {
            return start;
        }

        /**
         * Gets the end date (inclusive).
         * 
         * @return milliseconds
         */
        public long getEnd()
        {
            return end;
        }

        @Override
        public String toString()
        {
            return "Start:" + start + ", End:" + end;
        }
    }

    /**
     * Create the ranges of the lastaccess timestamps. It is not guaranteed that each range contains the same number of
     * users but each range starts directely after the end of the previous and the ranges cover the full time range
     * between the oldest and the newest lastaccess date. If there is any user account without date then the first
     * range will be used for this accounts
     * 
     * @return the ranges with the number of user accounts. Note that this method never returns null.
     */
    @SuppressWarnings("javadoc")
    public static Ranges createLastAccessRanges()
    {
        // Counts and dates come from the recovery-enabled user manager's search index.
        UserManager userManager = UserManager.getRecoveryEnabledInstance();

        SearchTag lastaccessTag = userManager.getSearchEngine().getTag( "lastaccess" );

        Ranges ranges = new Ranges();
        // count all users in the directory except the temporary accounts
        ranges.count = userManager.getIndexCount() - countTemporaryAccounts();
        // default the min and max date to now
        ranges.minDate = System.currentTimeMillis();
        ranges.maxDate = System.currentTimeMillis();

        // With no users or no lastaccess tag, both min and max stay at now, and all ranges
        // collapse to roughly that instant.
        if( ranges.count != 0 && lastaccessTag != null )
        {
            // get the first lastaccess date
            Object minDate = userManager.getSearchEngine().getMinToken( lastaccessTag );
            // Index tokens are only used when they are Long values. Any other type keeps the
            // default.
            if( minDate != null && minDate instanceof Long )
            {
                ranges.minDate = (long)minDate;
            }
            // get the last lastaccess date
            Object maxDate = userManager.getSearchEngine().getMaxToken( lastaccessTag );
            if( maxDate != null && maxDate instanceof Long )
            {
                ranges.maxDate = (long)maxDate;
            }
        }

        // create 100 ranges
        ranges.dates = new Range[100];
        int start = 0;
        // if there is at least one user without last access date put them in the first range
        long beginForFullRanges = ranges.minDate;
        // A minimum of 0 means some accounts have no last access date. Those accounts get range 0
        // of their own, but only when a second, real value exists.
        if( ranges.minDate == 0 && lastaccessTag != null )
        {
            Iterator<?> lastaccessIter =
                    userManager.getSearchEngine().createValuesIterator( lastaccessTag, true );
            // for the first value it is not possible to determine if there are user accounts without last access date
            if( lastaccessIter.hasNext() )
            {
                lastaccessIter.next();
                // now there is a difference between the minimum and the second smallest value so there is an account
                // for the initial range
                if( lastaccessIter.hasNext() )
                {
                    // the second smallest value is the start of the range for all other ranges
                    beginForFullRanges = (long)lastaccessIter.next() - 86400000;
                    // add an own range for accounts without last access date
                    ranges.dates[0] = new Range( 0, beginForFullRanges );
                    start = 1;
                }
            }
        }

        // the difference between the first full and the last range
        double range = (double)(ranges.maxDate - beginForFullRanges) / (ranges.dates.length - start);
        // define the full ranges
        long endDate = beginForFullRanges - 1;
        for( int i = start; i < ranges.dates.length; i++ )
        {
            // the start date of this range is one millisecond after the end of the last
            long localStart = endDate + 1;
            // calculate the end date for this range based on the calculated size of each range
            endDate = Math.round( beginForFullRanges + range * (i + 1 - start) );
            // add the range
            ranges.dates[i] = new Range( localStart, endDate );
        }
        return ranges;
    }

    /**
     * Count accounts of the type {@link UserAccountType#Temp}
     * 
     * @return number of temporary user accounts
     */
    public static int countTemporaryAccounts()
    {
        // condition for temporary accounts
        SearchCondition condTemp =
                new SearchCondition( "useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                     UserAccountType.Temp.name() );
        SearchCommand command = new SearchCommand( condTemp );

        return UserManager.getRecoveryEnabledInstance().getSearchEngine().simpleSearch( command ).size();
    }

    /**
     * Converts a list of {@link SearchResultEntry} to a list of {@link User}
     * 
     * @param result list of {@link SearchResultEntry}
     * @return list of {@link User}
     */
    public static List<User> toUserList( List<SearchResultEntry<GUID>> result )
    {
        List<User> users = new ArrayList<User>( result.size() );
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        for( SearchResultEntry<GUID> resultEntry : result )
        {
            GUID guid = resultEntry.getId();
            UserAccount account = userManager.getUserAccount( guid );
            // Accounts that no longer exist are skipped, so the list can be shorter than the
            // result.
            if( account == null )
            {
                continue;
            }
            long size = userManager.getAccountFileSize( guid );
            users.add( new User( guid, account.getDisplayName(), account.getLastAccess(), size,
                                 (String)account.getValue( UsersAndGroups.FIELD_USER_LOCKED ), account.isActive() ) );
        }
        return users;
    }

    /**
     * Search for non-temporary users by last access time.
     * 
     * @param userManager Recovery enabled user manager
     * @param prefix the filter search prefix
     * @param startTime start of the range
     * @param endTime end of the range
     * @param lockedIncluded true if locked users should also be searched for, false to search only unlocked users
     * @return search result
     */
    public static SearchResult<GUID> searchUsersByLastAccess( UserManager userManager, String prefix, long startTime,
                                                              long endTime, boolean lockedIncluded )
    {
        // All conditions are combined. Temporary accounts are excluded, and lastaccess must lie
        // between startTime and endTime.
        ArrayList searchTerms = new ArrayList<>();
        searchTerms.add( new SearchCondition( "useraccounttype",
                                              SearchCondition.SearchTermOperator.Unequals,
                                              UserAccountType.Temp.name() ) );
        searchTerms.add( new SearchCondition( "lastaccess",
                                              SearchCondition.SearchTermOperator.BETWEEN,
                                              new Object[]
                                              {
                                                startTime,
                                                endTime } ) );
        // false adds a condition that keeps only unlocked users.
        if( !lockedIncluded )
        {
            searchTerms.add( new SearchCondition( "locked",
                                                  SearchCondition.SearchTermOperator.Equals,
                                                  SearchTagLocked.valueAsInt( false ) ) );
        }

        // This builds the prefix expression and appends the terms to it, but the built command is
        // not used further. The search below receives prefix and searchTerms separately.
        new TextSearchCommandBuilder( userManager.getSearchEngine(), prefix ).build().getSearchExpression()
                                                                              .addAll( searchTerms );

        HttpSession session = SessionStore.getHttpSession( false );
        // The search id is tied to the HTTP session when one exists. Outside a request the id is
        // null.
        SearchID searchID = session == null ? null : new SearchID( "maintenance_" + session.getId() );

        // At most 10000 results are returned, so bulk operations act on at most that many users.
        return userManager.search( prefix, searchTerms, Collections.emptyList(), 10000, searchID );
    }
}
