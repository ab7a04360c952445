/*
 * JSON data for one user in the user cleanup list: a GUID, name, last access time, profile size,
 * an optional lock message and an active flag; mergeWithUser folds a second record's figures into
 * this one.
 */
package com.inet.maintenance.api.usercleanup;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Represents a User with a name and profile size and it's objectID belonging to a user
 * 
 */
@JsonData
public class User
{

    private GUID id;

    private String name = "";

    private long lastaccess = 0L;

    private long profilesize = 0L;

    private boolean active;

    private String lockmsg = "";

    public User( )
    {
        
    }

    public User( GUID id, String name, long lastaccess, long profilesize )
    {
        this(id, name, lastaccess, profilesize, null, true);
    }
    
    public User( GUID id, String name, long lastaccess, long profilesize, String lockmsg, boolean active )
    {
        this.id = id;
        this.name = name;
        this.lastaccess = lastaccess;
        this.profilesize = profilesize;
        // An empty lock message is stored as null, so only the no-argument constructor leaves it
        // as the empty string.
        this.lockmsg = lockmsg == null || lockmsg.isEmpty() ? null : lockmsg;
        this.active = active;
    }

    public GUID getId( )
    {
        return id;
    }


    public String getName( )
    {
        return name;
    }


    public long getLastAccess( )
    {
        return lastaccess;
    }


    public long getProfilesize( )
    {
        return profilesize;
    }
    
    public void mergeWithUser(User additionalUser) {
        // Keeps the later access time and adds the sizes: access 1000 and 4000 with sizes 10 and 5
        // give 4000 and 15; id, name, lock message and active stay unchanged.
        lastaccess = Math.max(lastaccess, additionalUser.getLastAccess());
        profilesize += additionalUser.getProfilesize();
    }
}
