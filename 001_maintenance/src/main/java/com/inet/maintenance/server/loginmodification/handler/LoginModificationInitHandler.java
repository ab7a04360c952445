/*
 * Builds the init response for the login modification UI. getInitData, while holding a lock on the
 * handler, resets the per-domain statistics, collects every user account's logins through
 * UserLoginCollector, and tallies each login that has a domain key into a DomainLoginStats entry.
 * createResponseData then turns those entries into one key-sorted select parameter and clears the
 * map. After that it emits one task definition per registered LoginModificationTask, ordered by
 * priority and then title. The domains map is state shared by these steps, so resetDomains must
 * run before collectDomain, and createResponseData must come last.
 */
package com.inet.maintenance.server.loginmodification.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.maintenance.InetMaintenanceServerPlugin;
import com.inet.maintenance.api.MaintenanceHandler;
import com.inet.maintenance.server.loginmodification.UserLoginCollector;
import com.inet.maintenance.server.loginmodification.UserLoginCollector.AccountLogins;
import com.inet.maintenance.server.loginmodification.UserLoginCollector.LoginEntry;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTask;
import com.inet.maintenance.server.loginmodification.api.LoginModificationTaskParameter;
import com.inet.maintenance.server.loginmodification.data.LoginModificationInitResponseData;
import com.inet.maintenance.server.loginmodification.data.LoginModificationTaskDefinition;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the complete list of existing domains and builds an entry list to be displayed in a task enum parameter editor.
 */
public class LoginModificationInitHandler extends MaintenanceHandler<Void, LoginModificationInitResponseData>
{

  /**
   * Keyed by domain key. resetDomains creates it and createResponseData sets it to null, so it
   * holds data only during one getInitData call; collectDomain or createResponseData called
   * outside that window would hit a NullPointerException.
   */
  private Map<String, DomainLoginStats> domains;

  /**
   * Invokes the init handler.
   *
   * @param i not used
   *
   * @return the response data with the definitions of all tasks
   */
  public LoginModificationInitResponseData getInitData( Void i ) throws ClientMessageException
  {
    InetMaintenanceServerPlugin.LOGGER.debug("LoginModificationInitHandler invoke called");

    // Locking on the handler instance matters because the domains field is shared: without the
    // lock, one call could reset or null the map while another call is filling or reading it.
    synchronized( this )
    {
      resetDomains();

      UserLoginCollector loginCollector = new UserLoginCollector();
      List<AccountLogins> userAccounts = loginCollector.collectAccounts(UserManager.getInstance());

      // Every account is passed in, but collectDomain counts only its logins that carry a domain
      // key.
      userAccounts.stream().forEach( account -> collectDomain(account) );

      return createResponseData(ServerPluginManager.getInstance());
    }

  }

  public String getMethodName()
  {
    return "maintenance_loginmodification_init";
  }

  /**
   * All existing domains have to be collected and the number of accounts existing for each domain.
   * @param logins the account with its logins
   */
  protected void collectDomain( AccountLogins logins )
  {
    // An account with two logins in the same domain raises that domain's loginCount twice but adds
    // its GUID only once to the active or inactive set. For example, account A with two logins in
    // domain X gives loginCount 2 and activeAccounts size 1.
    for( LoginEntry loginEntry : logins.getLogins() )
    {
      // Logins without a domain key belong to no domain and are not counted anywhere.
      if( loginEntry.getDomainKey() != null)
      {
        DomainLoginStats stats = domains.get(loginEntry.getDomainKey());
        if (stats == null)
        {
          // The entry takes its display name from the first login seen for this key; later logins
          // with the same key keep that name.
          stats = new DomainLoginStats(loginEntry.getDomain());
          domains.put(loginEntry.getDomainKey(), stats);
        }
        stats.addAccount(logins.getAccount());
      }
    }
  }

  /**
   * Resetting the internal domain list
   */
  protected void resetDomains()
  {
    domains = new HashMap<String, DomainLoginStats>();
  }

  /**
   * All the task parameter and response data.
   *
   * @param serverPluginManager the plugin manager that provides the tasks
   * @return the full response data
   */
  protected LoginModificationInitResponseData createResponseData( ServerPluginManager serverPluginManager )
  {
    InetMaintenanceServerPlugin.LOGGER.debug("createResponseData called");


    //create task parameter data
    LoginModificationTaskParameter taskParameter = null;
    {
      LocalizedKey key = new LocalizedKey("existingDomain",
                                          InetMaintenanceServerPlugin.MSG.getMsg("loginmodification.entry.name"));
      ArrayList<LocalizedKey> values = new ArrayList<>();
      for( String domainKey : domains.keySet())
      {
        DomainLoginStats stats = domains.get( domainKey );
        // The value key is the upper-cased domain name, so two domain keys whose names differ only
        // in case produce values with equal keys. The label comes from a message filled with the
        // name and the login count.
        LocalizedKey val = new LocalizedKey(stats.name.toUpperCase(), 
                                            InetMaintenanceServerPlugin.MSG.getMsg("loginmodification.entry.name.count",
                                                                                   new Object[]{stats.name, stats.loginCount}));
        
        values.add(val);
        InetMaintenanceServerPlugin.LOGGER.info("Domain: " + stats.name + " logins: " + stats.loginCount + 
            " active users: " + stats.activeAccounts.size() + " inactive users: " + stats.inactiveAccounts.size());
      } 
      // The map is released as soon as its values are built, so a second createResponseData
      // without a fresh resetDomains and collection would fail at domains.keySet.
      domains = null;
      
      // HashMap iteration gives no defined order, so the values are sorted by key ignoring case.
      // Since the keys are already upper-cased, "beta" becomes "BETA" and sorts after "ALPHA".
      Collections.sort( values, new Comparator<LocalizedKey>()
      {
        public int compareByKey( LocalizedKey o1, LocalizedKey o2 )
        {
          return o1.getKey().toUpperCase().compareToIgnoreCase( o2.getKey().toUpperCase() );
        }

        @Override
        public int compare( LocalizedKey o1, LocalizedKey o2 )
        {
          return compareByKey( o1, o2 );
        }
      } );
      
      // This single parameter object is attached to every task definition built below.
      taskParameter = new LoginModificationTaskParameter(key, values);
    }

    //create response data
    LoginModificationInitResponseData data = new LoginModificationInitResponseData();
    {
      //sorting the tasks by priority and title
      List<LoginModificationTask> tasks = serverPluginManager.get(LoginModificationTask.class);
      List<LoginModificationTaskDefinition> taskDefinitions = new ArrayList<LoginModificationTaskDefinition>();

      Collections.sort(tasks, new Comparator<LoginModificationTask>()
      {
        public int compareTasks( LoginModificationTask t1, LoginModificationTask t2 )
        {
          // Lower priorities sort first, so the highest numbers end up last. For example,
          // priorities 10 and 5 give 10 - 5 = 5 > 0, which places the priority 5 task before the
          // priority 10 task.
          int compare = t1.getPriority() - t2.getPriority();
          if( compare == 0 )
          {
            // sort by title when priorities are the same
            return t1.getTitle().compareToIgnoreCase( t2.getTitle() );
          }
          else
          {
            return compare;
          }
        }

        @Override
        public int compare( LoginModificationTask t1, LoginModificationTask t2 )
        {
          return compareTasks( t1, t2 );
        }
      });
      
      // Each definition copies the task's key, title and description; execute and result requests
      // later match tasks by that key.
      for( LoginModificationTask t : tasks )
      {
        LoginModificationTaskDefinition taskDefinition = new LoginModificationTaskDefinition();
        taskDefinition.setKey(t.getKey());
        taskDefinition.setTitle(t.getTitle());
        taskDefinition.setDescription(t.getDescription());
        taskDefinition.setParameter(taskParameter);
        taskDefinitions.add(taskDefinition);
      }
      data.setTasks(taskDefinitions);
    }

    return data;
  }

  @Override
  public LoginModificationInitResponseData invoke( Void data ) throws ClientMessageException
  {
    return getInitData( data );
  }

  /**
   * Per-domain counters: loginCount counts logins, while the two GUID sets count distinct accounts
   * split by their active flag.
   */
  private class DomainLoginStats
  {
    private String name;

    private int loginCount;

    private Set<GUID> inactiveAccounts = new HashSet<>();

    private Set<GUID> activeAccounts = new HashSet<>();

    private DomainLoginStats( String name )
    {
      this.name = name;
    }

    private void addAccount( UserAccount account )
    {
      loginCount++;

      if( account.isActive() )
      {
        activeAccounts.add(account.getID());
      } 
      else
      {
        inactiveAccounts.add(account.getID());
      }
    }

  }
}
