package com.inet.maintenance.server.backup.restore;

import com.inet.maintenance.api.backup.BackupTaskManifest;
import com.inet.maintenance.api.backup.BackupTaskManifestEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Orders the selected restore tasks into the execution queue of a restore plan: each task gets its
 * phase and provider, the queue runs phase by phase, and within a phase the tasks of a plugin come
 * after the tasks of the plugins it depends on.
 */
public class RestoreQueuePlanner {

    /**
     * Plans the execution queue.
     *
     * @param taskKeys the selected task keys in selection order; null and repeated keys are left out
     * @param manifest the task manifest of the backup, which names the provider of each task; may be null
     * @param pluginDependencies the ids of the plugins that a plugin depends on
     * @param isPreSetupSpecial whether a task must run before the setup
     * @return one entry per task key, ordered by phase and plugin dependencies; empty when there is no key
     */
    public List<RestoreQueueEntry> planQueue(List<String> taskKeys, BackupTaskManifest manifest,
            Function<String, Collection<String>> pluginDependencies, Predicate<String> isPreSetupSpecial) {
        // Without a manifest every task gets the provider UNKNOWN and takes no part in the
        // dependency ordering.
        Map<String, BackupTaskManifestEntry> manifestEntries =
            manifest == null ? Collections.emptyMap() : manifest.asMap();
        List<RestoreQueueEntry> entries = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        if (taskKeys != null) {
            for (String key : taskKeys) {
                // Only the first occurrence of a repeated key counts, so it keeps its selection
                // position.
                if (key == null || !seen.add(key)) {
                    continue;
                }
                BackupTaskManifestEntry manifestEntry = manifestEntries.get(key);
                // A missing manifest entry and a null provider both become UNKNOWN.
                String provider = manifestEntry == null || manifestEntry.getProviderId() == null
                    ? BackupTaskManifestEntry.UNKNOWN : manifestEntry.getProviderId();
                entries.add(new RestoreQueueEntry(key, phaseOf(key, isPreSetupSpecial), provider));
            }
        }

        Map<String, Set<String>> dependencyCache = new HashMap<>();
        List<RestoreQueueEntry> queue = new ArrayList<>();
        // Phases are taken in the declaration order of RestorePhase, so reordering its constants
        // reorders the queue.
        for (RestorePhase phase : RestorePhase.values()) {
            List<RestoreQueueEntry> remaining = new ArrayList<>();
            for (RestoreQueueEntry entry : entries) {
                if (entry.getPhase() == phase) {
                    remaining.add(entry);
                }
            }
            // Takes the first remaining entry in selection order whose provider does not depend
            // on the provider of another remaining entry. With a dependency cycle the first
            // remaining entry is taken.
            while (!remaining.isEmpty()) {
                // Example: remaining is a (provider P), then b (provider Q), and P depends on Q. a
                // depends on b, so b is queued first and a second.
                RestoreQueueEntry next = remaining.get(0);
                for (RestoreQueueEntry candidate : remaining) {
                    if (!dependsOnAnyOf(candidate, remaining, pluginDependencies, dependencyCache)) {
                        next = candidate;
                        break;
                    }
                }
                remaining.remove(next);
                queue.add(next);
            }
        }
        return queue;
    }

    /**
     * The checks run in this order. general.configuration is always CONFIG, even when the
     * predicate accepts it. The predicate wins over the user and backup settings keys. The
     * predicate must not be null when there is any key.
     */
    private static RestorePhase phaseOf(String taskKey, Predicate<String> isPreSetupSpecial) {
        if ("general.configuration".equals(taskKey)) {
            return RestorePhase.CONFIG;
        }
        if (isPreSetupSpecial.test(taskKey)) {
            return RestorePhase.PRE_SETUP_SPECIAL;
        }
        if ("general.usersettings".equals(taskKey)) {
            return RestorePhase.USERS;
        }
        if ("general.backupsettings".equals(taskKey)) {
            return RestorePhase.BACKUP_SETTINGS;
        }
        return RestorePhase.STANDARD;
    }

    private static boolean dependsOnAnyOf(RestoreQueueEntry candidate, List<RestoreQueueEntry> others,
            Function<String, Collection<String>> pluginDependencies, Map<String, Set<String>> dependencyCache) {
        String provider = candidate.getProviderPluginId();
        // A task with an unknown provider never waits for another task.
        if (!isKnown(provider)) {
            return false;
        }
        Set<String> dependencies = allDependencies(provider, pluginDependencies, dependencyCache);
        for (RestoreQueueEntry other : others) {
            String otherProvider = other.getProviderPluginId();
            // Tasks of the same provider never block each other, so they keep their selection
            // order. Unknown providers never block anyone.
            if (other != candidate && isKnown(otherProvider) && !otherProvider.equals(provider)
                    && dependencies.contains(otherProvider)) {
                return true;
            }
        }
        return false;
    }

    /** The direct and indirect dependencies of a plugin. */
    private static Set<String> allDependencies(String pluginId,
            Function<String, Collection<String>> pluginDependencies, Map<String, Set<String>> dependencyCache) {
        // The cache lives for one planQueue call only, so pluginDependencies must give stable
        // answers during that call.
        Set<String> result = dependencyCache.get(pluginId);
        if (result != null) {
            return result;
        }
        result = new LinkedHashSet<>();
        List<String> open = new ArrayList<>();
        open.add(pluginId);
        while (!open.isEmpty()) {
            Collection<String> direct = pluginDependencies.apply(open.remove(0));
            // A null answer means the plugin has no dependencies.
            if (direct == null) {
                continue;
            }
            for (String dependency : direct) {
                if (dependency != null && result.add(dependency)) {
                    open.add(dependency);
                }
            }
        }
        dependencyCache.put(pluginId, result);
        return result;
    }

    private static boolean isKnown(String provider) {
        return provider != null && !BackupTaskManifestEntry.UNKNOWN.equals(provider);
    }
}
