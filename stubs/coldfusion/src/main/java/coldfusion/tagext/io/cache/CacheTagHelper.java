/*
 * Stand-in for Adobe ColdFusion's coldfusion.tagext.io.cache.CacheTagHelper, which no package registry
 * serves: the query cache's metadata, computed from the cached queries the stand-in server is told to run.
 * The method name getAllServerCacheMetatdata is spelled as the agent calls it.
 */
package coldfusion.tagext.io.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheTagHelper {
    /** Server query cache by application. */
    private static final Map<String, Cache> SERVER = new LinkedHashMap<>();
    /** Application-specific cache regions, by application and region. */
    private static final Map<String, Map<String, Cache>> APPLICATIONS = new LinkedHashMap<>();

    private static class Cache {
        final Set<String> queries = new HashSet<>();
        long size;
        long hits;
        long misses;

        boolean run(String sql) {
            if (queries.add(sql)) {
                size += sql.length();
                misses++;
                return false;
            }
            hits++;
            return true;
        }

        Map<Object, Object> metadata() {
            Map<Object, Object> metadata = new LinkedHashMap<>();
            metadata.put("NUMBER", (long) queries.size());
            metadata.put("ENGINE", "Ehcache");
            metadata.put("CACHESIZE", size);
            metadata.put("CACHE_HITCOUNT", hits);
            metadata.put("CACHE_MISSCOUNT", misses);
            return metadata;
        }
    }

    /**
     * Runs a cached query of the application, in the server cache when region is null, else in that region of
     * the application's cache. True when the cache held it.
     */
    public static synchronized boolean runCachedQuery(String applicationName, String region, String sql) {
        Cache cache = region == null ? SERVER.computeIfAbsent(applicationName, k -> new Cache())
                : APPLICATIONS.computeIfAbsent(applicationName, k -> new LinkedHashMap<>()).computeIfAbsent(region, k -> new Cache());
        return cache.run(sql);
    }

    public static synchronized List<Map<Object, Object>> getAllServerCacheMetatdata() {
        List<Map<Object, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Cache> cache : SERVER.entrySet()) {
            Map<Object, Object> metadata = cache.getValue().metadata();
            metadata.put("APPLICATIONNAME", cache.getKey());
            list.add(metadata);
        }
        return list;
    }

    public static synchronized List<Map<Object, Object>> getAllApplicationCacheMetadata() {
        List<Map<Object, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Map<String, Cache>> application : APPLICATIONS.entrySet()) {
            List<Map<Object, Object>> regions = new ArrayList<>();
            for (Cache cache : application.getValue().values()) {
                regions.add(cache.metadata());
            }
            Map<Object, Object> metadata = new LinkedHashMap<>();
            metadata.put("APPNAME", application.getKey());
            metadata.put("CACHEREGIONLIST", regions);
            list.add(metadata);
        }
        return list;
    }
}
