package com.inet.maintenance.server.backup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Resource budgets for restoring an uploaded backup zip. All byte budgets count decompressed
 * file bytes, not compressed ZIP stream bytes.
 *
 * <p>The budgets can be tuned with the following system properties:
 *
 * <ul>
 *   <li>{@code inet.maintenance.backup.archive.maxEntries} (number of ZIP entries)</li>
 *   <li>{@code inet.maintenance.backup.archive.maxEntryBytes} (decompressed bytes for one entry)</li>
 *   <li>{@code inet.maintenance.backup.archive.maxTotalBytes} (decompressed bytes for all entries)</li>
 *   <li>{@code inet.maintenance.backup.archive.spaceReserveBytes} (free-space reserve below the effective total budget)</li>
 *   <li>{@code inet.maintenance.backup.archive.maxMetadataBytes} bounds non-payload metadata entries</li>
 * </ul>
 *
 */
public final class BackupArchiveLimits
{
    private final int maxEntries;

    private final long maxEntryBytes;

    private final long maxTotalBytes;

    private final long spaceReserveBytes;

    private final long maxMetadataBytes;

    public static BackupArchiveLimits fromSystemProperties()
    {
        // The byte budgets default to Long.MAX_VALUE, so only the entry count, the metadata size
        // and free disk space limit a restore unless properties are set.
        return new BackupArchiveLimits(
            intProperty( "inet.maintenance.backup.archive.maxEntries", 1_000_000 ),
            longProperty( "inet.maintenance.backup.archive.maxEntryBytes", Long.MAX_VALUE ),
            longProperty( "inet.maintenance.backup.archive.maxTotalBytes", Long.MAX_VALUE ),
            nonNegativeLongProperty( "inet.maintenance.backup.archive.spaceReserveBytes", 512L * 1024L * 1024L ),
            longProperty( "inet.maintenance.backup.archive.maxMetadataBytes", 16L * 1024L * 1024L ) );
    }

    /**
     * Creates an explicit budget. All limits must be positive and the reserve may be zero.
     */
    public BackupArchiveLimits( int maxEntries, long maxEntryBytes, long maxTotalBytes, long spaceReserveBytes,
                                long maxMetadataBytes )
    {
        // Same rules as the property parsers: all limits positive, the reserve may be zero.
        if( maxEntries <= 0 || maxEntryBytes <= 0 || maxTotalBytes <= 0 || spaceReserveBytes < 0 || maxMetadataBytes <= 0 )
        {
            throw new IllegalArgumentException( "Backup archive limits must be positive, reserve may be zero" );
        }
        this.maxEntries = maxEntries;
        this.maxEntryBytes = maxEntryBytes;
        this.maxTotalBytes = maxTotalBytes;
        this.spaceReserveBytes = spaceReserveBytes;
        this.maxMetadataBytes = maxMetadataBytes;
    }

    public int getMaxEntries()
    {
        return maxEntries;
    }

    public long getMaxEntryBytes()
    {
        return maxEntryBytes;
    }

    public long getMaxTotalBytes()
    {
        return maxTotalBytes;
    }

    public long getSpaceReserveBytes()
    {
        return spaceReserveBytes;
    }

    public long getMaxMetadataBytes()
    {
        return maxMetadataBytes;
    }

    /**
     * Computes the payload budget for the file system that will receive extracted content: the usable
     * space minus the reserve, capped by the total budget.
     */
    public long availableBytes( Path directory ) throws IOException
    {
        long usable = Files.getFileStore( directory ).getUsableSpace();
        // Fails instead of returning zero or a negative budget when free space is at or below the
        // reserve.
        if( usable <= spaceReserveBytes )
        {
            throw new IOException( "Not enough usable disk space for a safe backup extraction; reserve is "
                                    + spaceReserveBytes + " bytes" );
        }
        // Example: 10 GiB usable, a 512 MiB reserve and an unlimited total give 9.5 GiB.
        return Math.min( usable - spaceReserveBytes, maxTotalBytes );
    }

    /**
     * Returns the usable space reported by the target file system.
     */
    public long usableSpace( Path directory ) throws IOException
    {
        // A raw value with no reserve subtracted; a later reading may differ as the disk fills.
        return Files.getFileStore( directory ).getUsableSpace();
    }

    private static int intProperty( String key, int defaultValue )
    {
        long value = longProperty( key, defaultValue );
        // Values above Integer.MAX_VALUE are capped instead of wrapping to a negative number.
        return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)value;
    }

    private static long longProperty( String key, long defaultValue )
    {
        try
        {
            String value = System.getProperty( key );
            if( value == null )
            {
                return defaultValue;
            }
            long result = Long.parseLong( value );
            // Zero, negative or unparsable values fall back to the default, so a property can
            // never disable a limit by setting it to 0.
            return result > 0 ? result : defaultValue;
        }
        catch( SecurityException | NumberFormatException ignore )
        {
            return defaultValue;
        }
    }

    private static long nonNegativeLongProperty( String key, long defaultValue )
    {
        try
        {
            String value = System.getProperty( key );
            if( value == null )
            {
                return defaultValue;
            }
            long result = Long.parseLong( value );
            // Unlike the other limits, zero is accepted here to turn off the reserve.
            return result >= 0 ? result : defaultValue;
        }
        catch( SecurityException | NumberFormatException ignore )
        {
            return defaultValue;
        }
    }
}
