/*
 * Describes the maintenance entry of the remote GUI: icons by size, color, localized name and
 * description, the /maintenance path, the configuration permission, and that it stays available in
 * recovery and cannot be blocked by a veto.
 */
package com.inet.maintenance;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * {@link com.inet.remote.gui.IModule} for maintenance
 */
public class MaintenanceModule extends AngularModule
{
    /**
     * {@inheritDoc}
     */
    @Override
    public URL getBigIconUrl( int imageSize )
    {
        // Returns the smallest icon at least as large as requested: 40 gives 48, 200 gives 256,
        // and anything above 256 gives 512.
        if( imageSize <= 32 )
        {
            return getClass().getResource( "/com/inet/maintenance/resources/images/maintenance_32.png" );
        }
        if( imageSize <= 48 )
        {
            return getClass().getResource( "/com/inet/maintenance/resources/images/maintenance_48.png" );
        }
        if( imageSize <= 128 )
        {
            return getClass().getResource( "/com/inet/maintenance/resources/images/maintenance_128.png" );
        }
        if( imageSize <= 256 )
        {
            return getClass().getResource( "/com/inet/maintenance/resources/images/maintenance_256.png" );
        }
        return getClass().getResource( "/com/inet/maintenance/resources/images/maintenance_512.png" );
    }

    @Override
    public String getColor()
    {
        return "#799C22";
    }

    @Override
    public String getDescription()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "moduleDescription" );
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return InetMaintenanceServerPlugin.MSG.getMsg( "moduleName" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        // Matches the path the plugin gives when it creates MaintenanceServlet.
        return "/maintenance";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return Permission.valueOfExistingOrCreate( "configuration" );
    }

   
    @Override
    public boolean availableInRecovery() {
        // Remains reachable in recovery mode, where restores may need it.
        return true;
    }

    @Override
    public boolean blockableByVeto() {
        // Returning false keeps a restore veto from blocking this module.
        return false;
    }
}
