// Part of the stand-in host server (the real server is not part of this project): it stands in for the task planner's runner; no host class of this name exists.
package com.inet.taskplanner.server.api.job;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.StringTextResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a job of a registered JobFactory now, on the calling thread, as the task planner would: validate the settings
 * and the condition, createInstanceFrom, run, evaluateCondition (when the job has a condition). Each run is kept by
 * its id with its results, so its files can be fetched later and a running job can be asked to stop.
 */
public final class JobRunner
{
    /** State of a run. */
    public enum RunStatus
    {
        /** the job type is not available for the current user */
        UNAVAILABLE,
        /** the settings or the condition did not validate */
        INVALID,
        /** the job runs */
        RUNNING,
        /** run() returned */
        FINISHED,
        /** run() threw */
        FAILED,
        /** a stop was requested while it ran */
        STOPPED
    }

    private static final Map<String, Run> RUNS = new ConcurrentHashMap<>();

    private JobRunner()
    {
    }

    /**
     * Runs a job of the registered factory with the given extension name.
     *
     * @param extensionName the job type, e.g. "job.backup"
     * @param properties the job settings
     * @param conditionProperties the condition settings, or null for a job without condition
     * @param runId the id for the run, or null for a new random id
     * @return the run with its state and results
     * @throws IllegalArgumentException if no factory of that name is registered
     */
    public static Run run( String extensionName, Map<String, String> properties, Map<String, String> conditionProperties, String runId )
    {
        JobFactory<?> factory = null;
        for( JobFactory<?> candidate : ServerPluginManager.getInstance().get( JobFactory.class ) )
        {
            if( candidate.getExtensionName().equals( extensionName ) )
            {
                factory = candidate;
            }
        }
        if( factory == null )
        {
            throw new IllegalArgumentException( "No job factory registered for " + extensionName );
        }
        Run run = new Run( runId == null ? UUID.randomUUID().toString() : runId, extensionName );
        RUNS.put( run.id, run );
        if( !factory.isAvailable() )
        {
            run.status = RunStatus.UNAVAILABLE;
            return run;
        }
        ConditionDefinition condition = conditionProperties == null ? null : new ConditionDefinition( conditionProperties );
        JobDefinition definition = new JobDefinition( extensionName, properties, condition );
        try
        {
            factory.validate( definition, null );
            if( condition != null )
            {
                factory.validateCondition( definition );
            }
        }
        catch( ValidationException e )
        {
            run.status = RunStatus.INVALID;
            run.error = e.getMessage();
            return run;
        }
        run.summary = factory.getSummary( definition );

        Job job = factory.createInstanceFrom( definition, null );
        run.job = job;
        run.status = RunStatus.RUNNING;
        try
        {
            JobResultContainer container = job.run();
            if( container != null )
            {
                run.results = new ArrayList<>( container.getResults() );
                run.properties = new LinkedHashMap<>( container.getProperties() );
            }
            if( condition != null )
            {
                run.conditionMet = job.evaluateCondition( condition );
            }
            run.status = job.isStopRequested() ? RunStatus.STOPPED : RunStatus.FINISHED;
        }
        catch( RuntimeException e )
        {
            run.error = e.getMessage() != null ? e.getMessage() : e.toString();
            run.status = job.isStopRequested() ? RunStatus.STOPPED : RunStatus.FAILED;
        }
        return run;
    }

    /**
     * @param runId the id of a run
     * @return the run, or null
     */
    public static Run get( String runId )
    {
        return RUNS.get( runId );
    }

    /**
     * Requests the stop of a running job.
     *
     * @param runId the id of the run
     * @return true if the run was running and the stop was requested
     */
    public static boolean stop( String runId )
    {
        Run run = RUNS.get( runId );
        if( run == null || run.status != RunStatus.RUNNING || run.job == null )
        {
            return false;
        }
        run.job.requestStop();
        return true;
    }

    /**
     * One run of a job.
     */
    public static final class Run
    {
        private final String              id;

        private final String              extensionName;

        private volatile RunStatus        status;

        private volatile String           error;

        private volatile Boolean          conditionMet;

        private volatile Job              job;

        private volatile JobSummaryInfo   summary;

        private volatile List<Result>     results    = Collections.emptyList();

        private volatile Map<String, Object> properties = Collections.emptyMap();

        private Run( String id, String extensionName )
        {
            this.id = id;
            this.extensionName = extensionName;
        }

        /**
         * @return the state
         */
        public RunStatus getStatus()
        {
            return status;
        }

        /**
         * @return the results
         */
        public List<Result> getResults()
        {
            return results;
        }

        /**
         * Describes the run as plain values for a JSON answer: id, job type, status, error, progress, condition
         * result, summary, result properties, and per result its index, flavors and either the text (StringTextResult)
         * or the file name, content type and size (FileResult).
         *
         * @return the description
         */
        public Map<String, Object> describe()
        {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put( "id", id );
            map.put( "factory", extensionName );
            map.put( "status", status );
            map.put( "error", error );
            map.put( "progress", job == null ? 0 : job.getProgress() );
            map.put( "conditionMet", conditionMet );
            map.put( "summary", summary );
            map.put( "properties", properties );
            List<Map<String, Object>> list = new ArrayList<>();
            for( int i = 0; i < results.size(); i++ )
            {
                Result result = results.get( i );
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put( "index", i );
                entry.put( "flavors", result.getFlavors() );
                if( result instanceof StringTextResult )
                {
                    entry.put( "text", ((StringTextResult)result).getText() );
                    entry.put( "contentType", ((StringTextResult)result).getContentType() );
                }
                if( result instanceof FileResult )
                {
                    FileResult file = (FileResult)result;
                    entry.put( "fileName", file.getFileName() );
                    try
                    {
                        entry.put( "contentType", file.getFileContentType() );
                        entry.put( "fileSize", file.getFileSize() );
                    }
                    catch( Exception e )
                    {
                        entry.put( "error", String.valueOf( e ) );
                    }
                }
                list.add( entry );
            }
            map.put( "results", list );
            return map;
        }
    }
}
