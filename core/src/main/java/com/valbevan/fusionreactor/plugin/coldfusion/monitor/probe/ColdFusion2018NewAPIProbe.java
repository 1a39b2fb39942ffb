/*
 * Collects one snapshot of ColdFusion server monitoring data per capture call, reaching the
 * server's in-memory monitoring service, Elasticsearch client, Flash request filter and cache
 * helper only through reflection on class loaders. capture turns monitoring on when needed and
 * merges request, memory and thread figures from gatherRealTimeStats with Flash counts and
 * query-cache totals. It can also write space-separated raw log lines, and then hands the map to
 * postMetrics. Hit-count deltas depend on the previous snapshot kept in inherited fields, so
 * captures run one at a time under the shared probe lock. Reflective handles are looked up lazily
 * and cached; the static ones are shared by every instance.
 */
package com.valbevan.fusionreactor.plugin.coldfusion.monitor.probe;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.plugin.coldfusion.ColdFusionSessionsTracker;
import com.valbevan.fusionreactor.plugin.coldfusion.commons.FusionReactorColdFusionPluginHelper;

import java.lang.reflect.Method;
import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Extends the base probe, whose probeSynchronizerObject, captureTime and previous-snapshot fields
 * this subclass reads and writes, and whose debug, zeroNullValue, delta and postMetrics helpers it
 * calls.
 */
public class ColdFusion2018NewAPIProbe extends ColdFusionServerMonitorProbe {

  /**
   * Singleton returned by the Flash request control filter's static getter, cached per instance;
   * it stays null after a failed lookup, so the next capture retries it.
   */
  private Object flashControlFilter;
  
  /**
   * Constant of the ElasticSearchClient enum, cached for the life of the class; it stays null
   * until a lookup succeeds, so a missing class is looked up again on every call.
   */
  private static Object elasticSearchClient;

  /**
   * Static accessors on CacheTagHelper for server-level and application-level cache metadata,
   * resolved together on the first capture with query monitoring enabled, then reused and invoked
   * with a null receiver.
   */
  private static Method serverCacheMethod;
  private static Method appCacheMethod;
  
  /**
   * Resolves the enum constant once, then asks it isInitialized by reflection on every call. Any
   * failure is logged through debug and reported as false: a missing class, a non-enum class whose
   * getEnumConstants yields null, or a null or non-Boolean result.
   */
  private static boolean isElasticSearchInitialized(ClassLoader classLoader) {
    try {
      if (elasticSearchClient == null) {
        // Initializes the class through the given loader, which capture takes from the monitoring
        // service's own class.
        Class<?> clazz = Class.forName("coldfusion.monitor.es.ElasticSearchClient", true, classLoader);
        Object[] enums = clazz.getEnumConstants();
        elasticSearchClient = enums[0]; //first constant of the enum
      }
      Method m = elasticSearchClient.getClass().getMethod("isInitialized");
      return (Boolean) m.invoke(elasticSearchClient);
    } catch (Throwable t) {
      debug(t);
    }
    return false;
  }

  /**
   * Takes one snapshot and returns this probe. When the monitoring service cannot be fetched or is
   * not the mixin type, only captureTime changes and the previous-snapshot fields keep their
   * values. The next successful capture therefore computes deltas over the longer gap.
   */
  @Override
  public ColdFusionServerMonitorProbe capture(ClassLoader classLoader, FusionReactorColdFusionPluginHelper helper) {
    // Captures are serialized so captureTime, previousHitCountStats and previousCaptureTime change
    // together once per capture.
    synchronized (probeSynchronizerObject) {
      // Stamped before any reflective work, so every log line and the stored previousCaptureTime
      // use the same instant.
      captureTime = System.currentTimeMillis();
      Object monitoringService;
      try {
        // getInMemoryMonitoringService is static, hence invoke(null); a failure leaves
        // monitoringService null, which fails the instanceof test below.
        monitoringService = Class.forName("coldfusion.server.ServiceFactory", true, classLoader).getMethod("getInMemoryMonitoringService").invoke(null);
      } catch (Exception e) {
        monitoringService = null;
        debug(e);
      }
      if (monitoringService instanceof InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) {
        InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin inMemoryMonitoringService = (InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) monitoringService;
        //Start monitoring only when Elasticsearch is not initialized and monitoring is off,
        //otherwise keep the Elasticsearch flag in sync
        try {
          // The Elasticsearch check uses the monitoring service's class loader, not the one passed
          // to capture.
          boolean elasticSearchInitialized = isElasticSearchInitialized(monitoringService.getClass().getClassLoader());
          // Only the branch with Elasticsearch absent and monitoring off changes the server: it
          // starts monitoring, clears the flag and tells the helper. With Elasticsearch present
          // the flag is set to true only when it is currently false. With monitoring already on
          // and Elasticsearch absent nothing changes.
          if (!elasticSearchInitialized && !inMemoryMonitoringService.isMonitoringEnabled()) {
            inMemoryMonitoringService.startMonitoring();
            MonitoringStateHolder.setCfElasticsearchEnabled(false);
            helper.setCF2021MonitoringTriggered(inMemoryMonitoringService);
          } else { //set the CF_ELASTICSEARCH_ENABLED flag
            if (elasticSearchInitialized && !MonitoringStateHolder.CF_ELASTICSEARCH_ENABLED) {
              MonitoringStateHolder.setCfElasticsearchEnabled(true);
            }
          }
        } catch (Throwable t) {
          // Failures in the monitoring toggle are only logged, so collection below still runs.
          debug(t);
        }
        List dbPoolStats = inMemoryMonitoringService.getDbPoolStats();
        Map hitCountStats = inMemoryMonitoringService.getHitCountStats();

        // On the first successful capture the current snapshot becomes its own baseline, so each
        // delta compares a counter with itself and previousCaptureTime equals captureTime.
        if (previousHitCountStats == null) {
          previousHitCountStats = hitCountStats;
          previousCaptureTime = captureTime;
        }

        Map<Object, Object> realtimeStats = gatherRealTimeStats(inMemoryMonitoringService);
        // Flash counts are merged after the core stats. An empty map from a failed filter lookup
        // adds nothing, so the raw log prints null for those three fields.
        realtimeStats.putAll(getFlashReqStats(classLoader));
        CachedQueryMetricsCollector metricsCollector = new CachedQueryMetricsCollector();
        // Boolean.parseBoolean returns false for a null value, so query-cache collection stays off
        // unless monitor.query.enabled is set to true; the cast expects the configuration value to
        // be a String.
        if (Boolean.parseBoolean((String)helper.getPluginConfigurationValue("monitor.query.enabled"))) {
          try {
            // Both accessors are resolved again when either is missing; the class is loaded
            // without initialization because only method lookups happen here.
            if (serverCacheMethod == null || appCacheMethod == null) {
              Class<?> cacheTagHelperClass = Class.forName("coldfusion.tagext.io.cache.CacheTagHelper",
                  false,
                  classLoader);
              serverCacheMethod = cacheTagHelperClass.getDeclaredMethod("getAllServerCacheMetatdata");
              appCacheMethod = cacheTagHelperClass.getDeclaredMethod("getAllApplicationCacheMetadata");
            }
            boolean perAppCacheDataCollectionEnabled = Boolean.parseBoolean((String)helper.getPluginConfigurationValue("monitor.query.app.enabled"));
            // Server entries reach the collector before application regions. A failure in either,
            // such as a null NUMBER or CACHESIZE being unboxed, is caught below and keeps whatever
            // totals were already accumulated.
            retrieveServerCachedQueryMetrics(realtimeStats, metricsCollector, perAppCacheDataCollectionEnabled);
            retrieveAppCachedQueryMetrics(realtimeStats, metricsCollector, perAppCacheDataCollectionEnabled);
          } catch (Throwable t) {
            debug(t);
          }
        }
        // The totals are written even when query monitoring is off, from an empty collector: 0,
        // 0.0 and 0.0 (0 hits divided by max(1.0, 0)).
        realtimeStats.put("CACHEDQUERYCOUNT", metricsCollector.getTotalNumberOfCachedQueries());
        realtimeStats.put("QUERYCACHESIZE", metricsCollector.getTotalSizeOfCachedQueries());
        realtimeStats.put("QUERYCACHEHITRATIO", metricsCollector.getTotalHitRatioOfCachedQueries());

        // Falls back to -1 whenever the heartbeat value stored by gatherRealTimeStats is null.
        if (realtimeStats.get("REQTIMEDOUT") == null) {
          realtimeStats.put("REQTIMEDOUT", -1L);
        }

        //log raw data
        if ((helper.getPluginConfigurationValue("log.coldfusionservermontior") != null) && (((String)helper.getPluginConfigurationValue("log.coldfusionservermontior")).equalsIgnoreCase("true"))) {
          // Raw logging runs only when log.coldfusionservermontior equals true, ignoring case.
          // Each line starts with captureTime, the log file version and the FRAPI start time, then
          // the fields in a fixed positional order separated by spaces. Reordering or inserting an
          // append shifts every later column; values absent from realtimeStats print as null.
          FRAPI frapiInstance = FRAPI.getInstance();
          StringBuilder realTimeStatsLog = new StringBuilder();
          realTimeStatsLog.append(captureTime);
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(FusionReactorColdFusionPluginHelper.getLogFileVersion());
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(frapiInstance.getStartedAt());
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("ACTIVESESSIONCOUNT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("APPLICATIONSCOPESSIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("AVGRESPONSETIME"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CACHEDQUERYCOUNT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CFCREQQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CFCREQRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CFCREQTIMEDOUT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CFTHREADQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CFTHREADRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("CONCURRENTUSERCOUNT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("FLASHREMOTINGREQQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("FLASHREMOTINGREQRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("FLASHREMOTINGREQTIMEDOUT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("JVMFREEMEMORY"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("JVMUSEDMEMORY"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("QUERYCACHEHITRATIO"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("QUERYCACHESIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("REQQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("REQRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("REQTIMEDOUT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("REQUESTLOAD"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("SERVERSCOPESIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("SESSIONSCOPESSIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATECACHECOUNT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATECACHEHITRATIO"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATECACHESIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATEREQQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATEREQRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TEMPLATEREQTIMEDOUT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("THROTTLEQUEUESIZE"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("TOTALTHROTTLEMEMORYUSED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("WEBSERVICEREQQUEUED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("WEBSERVICEREQRUNNING"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("WEBSERVICEREQTIMEDOUT"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("MEMORYMONITORENABLED"));
          realTimeStatsLog.append(' ');
          realTimeStatsLog.append(realtimeStats.get("PROFILINGENABLED"));

          frapiInstance.log("realtimestats", null, realTimeStatsLog.toString());

          // Writes one dbpoolstats line per pool map, with the same three-field prefix as the
          // realtime line.
          Iterator iter = dbPoolStats.iterator();
          StringBuilder poolBuilder;
          Map dbpoolstat;
          while (iter.hasNext()) {
            poolBuilder = new StringBuilder();
            dbpoolstat  = (Map)iter.next();
            poolBuilder.append(captureTime);
            poolBuilder.append(' ');
            poolBuilder.append(FusionReactorColdFusionPluginHelper.getLogFileVersion());
            poolBuilder.append(' ');
            poolBuilder.append(frapiInstance.getStartedAt());
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("AVGOPENCONNECTIONCOUNT")));
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("AVGTOTALCONNECTIONCOUNT")));
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("dsn")));
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("max_connection_count")));
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("open_connection_count")));
            poolBuilder.append(' ');
            poolBuilder.append(zeroNullValue(dbpoolstat.get("total_connection_count")));
            frapiInstance.log("dbpoolstats", null, poolBuilder.toString());
          }

          StringBuilder hitCountStatsLog = new StringBuilder();
          // Each delta pairs the current counter with the one from the previous capture, both
          // passed through zeroNullValue; for example TEMPLATEHITCOUNT 1500 now against 1200 last
          // time becomes delta(1500, 1200).
          long deltaTemplateHitCount = delta(zeroNullValue(hitCountStats.get("TEMPLATEHITCOUNT")), zeroNullValue(previousHitCountStats.get("TEMPLATEHITCOUNT")));
          long deltaGatewayHitCount = delta(zeroNullValue(hitCountStats.get("GATEWAYHITCOUNT")), zeroNullValue(previousHitCountStats.get("GATEWAYHITCOUNT")));
          long deltaFlashHitCount = delta(zeroNullValue(hitCountStats.get("FLASHHITCOUNT")), zeroNullValue(previousHitCountStats.get("FLASHHITCOUNT")));
          long deltaWSHitCount = delta(zeroNullValue(hitCountStats.get("WSHITCOUNT")), zeroNullValue(previousHitCountStats.get("WSHITCOUNT")));
          long deltaTotalHitCount = delta(zeroNullValue(hitCountStats.get("TOTALHITCOUNT")), zeroNullValue(previousHitCountStats.get("TOTALHITCOUNT")));
          long deltaRcfcHitCount = delta(zeroNullValue(hitCountStats.get("RCFCHITCOUNT")), zeroNullValue(previousHitCountStats.get("RCFCHITCOUNT")));

          // The delta keys are added only inside this logging branch, so they reach postMetrics
          // only when raw logging is on.
          realtimeStats.put("DELTATEMPLATEHITCOUNT", deltaTemplateHitCount);
          realtimeStats.put("DELTAGATEWAYHITCOUNT", deltaGatewayHitCount);
          realtimeStats.put("DELTAFLASHHITCOUNT", deltaFlashHitCount);
          realtimeStats.put("DELTAWSHITCOUNT", deltaWSHitCount);
          realtimeStats.put("DELTATOTALHITCOUNT", deltaTotalHitCount);
          realtimeStats.put("DELTARCFCHITCOUNT", deltaRcfcHitCount);

          hitCountStatsLog.append(captureTime);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(FusionReactorColdFusionPluginHelper.getLogFileVersion());
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(frapiInstance.getStartedAt());
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("TEMPLATEHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaTemplateHitCount);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("GATEWAYHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaGatewayHitCount);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("FLASHHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaFlashHitCount);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("RCFCHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaRcfcHitCount);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("WSHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaWSHitCount);
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(zeroNullValue(hitCountStats.get("TOTALHITCOUNT")));
          hitCountStatsLog.append(' ');
          hitCountStatsLog.append(deltaTotalHitCount);
          hitCountStatsLog.append(' ');
          // Last column: milliseconds between getCaptureTime and the previous capture's time.
          hitCountStatsLog.append(getCaptureTime() - previousCaptureTime);

          frapiInstance.log("hitcountstats", null, hitCountStatsLog.toString());
        }
        // postMetrics runs before the baseline is replaced.
        postMetrics(realtimeStats, helper);

        // The baseline is replaced on every successful capture, whether or not logging ran, so the
        // next capture's deltas compare against this one.
        previousHitCountStats = hitCountStats;
        previousCaptureTime = captureTime;
      }
    }
    return this;
  }

  /**
   * Builds a fresh map keyed by upper-case metric names from the service's separate stat maps,
   * each value passed through zeroNullValue. Booleans are stored as 1 or 0, and the throttle
   * memory value is converted to a long through Number.
   */
  private Map<Object, Object> gatherRealTimeStats(InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin inMemoryMonitoringService) {
    Map<Object, Object> stats = new HashMap();

    Map heartBeat = inMemoryMonitoringService.getHeartBeat();
    stats.put("REQTIMEDOUT", zeroNullValue(heartBeat.get("req_timeout")));

    Map cfThreadQueueStats = inMemoryMonitoringService.getCFThreadQueueStats();
    stats.put("CFTHREADQUEUED", zeroNullValue(cfThreadQueueStats.get("cf_threads_queued")));
    stats.put("CFTHREADRUNNING", zeroNullValue(cfThreadQueueStats.get("cf_threads_running")));

    int activeThreadCount = inMemoryMonitoringService.getActiveThreadCount();
    stats.put("CFTHREADSRUNNING", zeroNullValue(activeThreadCount));

    Map currentThrottleStats = inMemoryMonitoringService.getCurrentThrottleStats();
    stats.put("THROTTLEQUEUESIZE", zeroNullValue(currentThrottleStats.get("throttle_queue" + "_size")));
    stats.put("TOTALTHROTTLEMEMORYUSED", ((Number) zeroNullValue(currentThrottleStats.get("total" + "_throttle_" + "memory_used"))).longValue());
    
    Map templateCacheStats = inMemoryMonitoringService.getTemplateCacheStats();
    stats.put("TEMPLATECACHECOUNT", zeroNullValue(templateCacheStats.get("count")));
    stats.put("TEMPLATECACHEHITRATIO", zeroNullValue(templateCacheStats.get("hit_ratio")));
    stats.put("TEMPLATECACHESIZE", zeroNullValue(templateCacheStats.get("size")));

    Map memoryUtilizationSummary = inMemoryMonitoringService.getMemoryUtilizationSummary();
    stats.put("APPLICATIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("APPLICATIONSCOPESSIZE")));
    stats.put("SERVERSCOPESIZE", zeroNullValue(memoryUtilizationSummary.get("SERVERSCOPESIZE")));
    stats.put("SESSIONSCOPESSIZE", zeroNullValue(memoryUtilizationSummary.get("SESSIONSCOPESSIZE")));

    Map jvmMemoryStats = inMemoryMonitoringService.getJVMMemoryStats();
    stats.put("JVMFREEMEMORY", zeroNullValue(jvmMemoryStats.get("FREEMEMORY")));
    stats.put("JVMUSEDMEMORY", zeroNullValue(jvmMemoryStats.get("USEDMEMORY")));

    boolean memoryMonitoringEnabled = inMemoryMonitoringService.isMemoryMonitoringEnabled();
    stats.put("MEMORYMONITORENABLED", memoryMonitoringEnabled ? 1 : 0);

    boolean profilingEnabled = inMemoryMonitoringService.isProfilingEnabled();
    stats.put("PROFILINGENABLED", profilingEnabled ? 1 : 0);

    Map requestQueueStats = inMemoryMonitoringService.getRequestQueueStats();
    stats.put("CFCREQQUEUED", zeroNullValue(requestQueueStats.get("cfc_req_queued")));
    stats.put("CFCREQRUNNING", zeroNullValue(requestQueueStats.get("cfc_req_running")));
    stats.put("CFCREQTIMEDOUT", zeroNullValue(requestQueueStats.get("cfc_req_timeout")));
    stats.put("REQQUEUED", zeroNullValue(requestQueueStats.get("req_queued")));
    stats.put("REQRUNNING", zeroNullValue(requestQueueStats.get("req_running")));
    stats.put("TEMPLATEREQQUEUED", zeroNullValue(requestQueueStats.get("template_req" + "_queue")));
    stats.put("TEMPLATEREQRUNNING", zeroNullValue(requestQueueStats.get("template_req" + "_running")));
    stats.put("TEMPLATEREQTIMEDOUT",zeroNullValue(requestQueueStats.get("template_req" + "_timeout")));
    stats.put("WEBSERVICEREQQUEUED", zeroNullValue(requestQueueStats.get("web" + "_service_req_queued")));
    stats.put("WEBSERVICEREQRUNNING", zeroNullValue(requestQueueStats.get("web" + "_service_req_running")));
    stats.put("WEBSERVICEREQTIMEDOUT", zeroNullValue(requestQueueStats.get("web" + "_service_req_timeout")));

    // requestLoad and averageResponseTime are primitive doubles, so zeroNullValue receives a boxed
    // Double that is never null here; the same holds for the int counts.
    double requestLoad = inMemoryMonitoringService.getRequestLoad();
    stats.put("REQUESTLOAD", zeroNullValue(requestLoad));

    double averageResponseTime = inMemoryMonitoringService.getAverageResponseTime();
    stats.put("AVGRESPONSETIME", zeroNullValue(averageResponseTime));

    int loggedInUserCount = inMemoryMonitoringService.getLoggedInUserCount();
    stats.put("CONCURRENTUSERCOUNT", zeroNullValue(loggedInUserCount));

    // sessions held in a Redis store are not counted here
    int activeSessionCount = ColdFusionSessionsTracker.isRedisSessionStore() ? 0 : inMemoryMonitoringService.getActiveSessionCount(null);
    stats.put("ACTIVESESSIONCOUNT", zeroNullValue(activeSessionCount));

    return stats;
  }

  /**
   * Returns the three Flash remoting counters read by reflection from the filter singleton. If the
   * singleton cannot be obtained, the map is empty and the field stays null for a retry. If a
   * later getter fails, counters already read stay in the map. The raw-Map casts are needed
   * because the declared Map<String, ?> accepts no puts.
   */
  private Map<String, ?> getFlashReqStats(ClassLoader classLoader) {
    Map<String, ?> flashReqStats = new HashMap();
    if (flashControlFilter == null) {
      try {
        flashControlFilter = Class.forName("coldfusion.filter.FlashRequestControlFilter", true, classLoader).getMethod("getFlashRequestControlFilter").invoke(null);        
      } catch (Exception e) {
        flashControlFilter = null;
        debug(e);
        return flashReqStats;
      }
    }
    try {
      ((Map) flashReqStats).put("FLASHREMOTINGREQQUEUED",
          zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsQueued").invoke(flashControlFilter)));
      ((Map) flashReqStats).put("FLASHREMOTINGREQRUNNING",
          zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsRunning").invoke(flashControlFilter)));
      ((Map) flashReqStats).put("FLASHREMOTINGREQTIMEDOUT",
          zeroNullValue(flashControlFilter.getClass().getMethod("getRequestsTimedout").invoke(flashControlFilter)));

    } catch (Exception e) {
      debug(e);
    }
    return flashReqStats;
  }
  
  /**
   * Remove metrics from output
   * @param realtimeStats map to remove from
   */
  @Override
  void removeUnwantedMetrics(Map<Object, Object> realtimeStats) {
      // Remove unwanted health & config values 
      realtimeStats.remove("ACTIVESESSIONCOUNT");
      // The removals act on the map passed in; absent keys are ignored by Map.remove.
      realtimeStats.remove("AVGRESPONSETIME");

      realtimeStats.remove("JVMFREEMEMORY");
      realtimeStats.remove("JVMUSEDMEMORY");

      realtimeStats.remove("REQUESTLOAD");

      // Only the query cache hit ratio is dropped; CACHEDQUERYCOUNT and QUERYCACHESIZE remain.
      realtimeStats.remove("QUERYCACHEHITRATIO");

      realtimeStats.remove("MEMORYMONITORENABLED");
      realtimeStats.remove("PROFILINGENABLED");   
  }
  
  /**
   * Registers a numeric aggregate series whose path ends in APPCACHEDQUERYCOUNT or
   * SERVERCACHEDQUERYCOUNT plus the application name, matching the realtimeStats key the callers
   * write for that application. It is called for each named entry on every capture.
   */
  private static void createQueryCacheSeries(String appName, boolean isApp) {
      if (isApp) {
          FRAPI.getInstance().createNumericAggregateGraphSeries("/com/valbevan/fusionreactor/frec/realtime/APPCACHEDQUERYCOUNT/" + appName, "App Cached Query Count - " + appName, appName, "Description", "#");
      } else {
          FRAPI.getInstance().createNumericAggregateGraphSeries("/com/valbevan/fusionreactor/frec/realtime/SERVERCACHEDQUERYCOUNT/" + appName, "Server Cached Query Count - " + appName, appName, "Description", "#");
      }
  }
  
  /**
   * Adds each server cache entry's NUMBER, size, hit and miss counts to the collector. With
   * per-app collection on, an entry carrying APPLICATIONNAME also gets its own key; entries
   * sharing a name overwrite each other, so the last one listed wins. A null NUMBER is unboxed
   * when passed to update and throws to the caller.
   */
  private static void retrieveServerCachedQueryMetrics(Map<Object, Object> realtimeStats, 
          CachedQueryMetricsCollector metricsCollector,
          boolean perAppCacheDataCollectionEnabled) throws Throwable {
      // A null accessor or a null result contributes nothing.
      if (serverCacheMethod != null) {
          List<Map<Object, Object>> serverCacheMetadataList = (List<Map<Object, Object>>) serverCacheMethod.invoke(null);
          if (serverCacheMetadataList != null) {
              for (Map<Object, Object> serverCacheMetadata : serverCacheMetadataList) {
                  Long number = (Long) serverCacheMetadata.get("NUMBER");
                  metricsCollector.update(serverCacheMetadata, number);
                  if (perAppCacheDataCollectionEnabled) {
                      String appName = (String) serverCacheMetadata.get("APPLICATIONNAME");
                      if (appName != null) {
                          realtimeStats.put("SERVERCACHEDQUERYCOUNT/" + appName, number);
                          createQueryCacheSeries(appName, false);
                      }
                  }
              }
          }
      }
  }
  
  /**
   * Sums the NUMBER of every region in each application's CACHEREGIONLIST and feeds each region to
   * the collector, counting a null NUMBER as 0. For example, regions reporting 3, null and 5 give
   * the application a total of 8 and add 3, 0 and 5 to the collector. An application without a
   * region list still gets a key of 0 when per-app collection is on and APPNAME is present.
   */
  private static void retrieveAppCachedQueryMetrics(Map<Object, Object> realtimeStats, 
          CachedQueryMetricsCollector metricsCollector,
          boolean perAppCacheDataCollectionEnabled) throws Throwable {
      if (appCacheMethod != null) {
          List<Map<Object, Object>> appCacheMetaDataList = (List<Map<Object, Object>>) appCacheMethod.invoke(null);
          if (appCacheMetaDataList != null) {
              for (Map<Object, Object> metaData : appCacheMetaDataList) {                    
                  long totalNumberOfCachedQueriesForApp = 0;
                  List<Map<Object, Object>> cacheRegionList = (List<Map<Object, Object>>) metaData.get("CACHEREGIONLIST");
                  if (cacheRegionList != null) {
                      for (Map<Object, Object> cacheRegion : cacheRegionList) {
                          Long cacheRegionNumber = (Long) cacheRegion.get("NUMBER");
                          if (cacheRegionNumber != null) {
                              totalNumberOfCachedQueriesForApp += cacheRegionNumber;
                          }
                          metricsCollector.update(cacheRegion, cacheRegionNumber == null ? 0L : cacheRegionNumber);
                      }
                  }
                  if (perAppCacheDataCollectionEnabled) {
                      String appName = (String) metaData.get("APPNAME");
                      if (appName != null) {
                          realtimeStats.put("APPCACHEDQUERYCOUNT/" + appName, totalNumberOfCachedQueriesForApp);
                          createQueryCacheSeries(appName, true);
                      }
                  }
              }
          }
      }
  }
  
  /**
   * Accumulates totals across every server entry and application region in one capture; capture
   * creates a new instance each time, so totals never carry over between captures.
   */
  private static class CachedQueryMetricsCollector {
      private long totalNumberOfCachedQueries = 0;
      private long totalSizeOfCachedQueries = 0;
      private long totalHitCountOfCachedQueries = 0;
      private long totalMissCountOfCachedQueries = 0;
      
      /**
       * Plain long sums with no overflow check; the Map overload below widens its Integer values
       * into these parameters.
       */
      public void update(long numberOfCachedQueries, long sizeOfCachedQueries, long hitCount, long missCount) {
          totalNumberOfCachedQueries += numberOfCachedQueries;
          totalSizeOfCachedQueries += sizeOfCachedQueries;
          totalHitCountOfCachedQueries += hitCount;
          totalMissCountOfCachedQueries += missCount;
      }
      
      public long getTotalNumberOfCachedQueries() {
          return totalNumberOfCachedQueries;
      }
      
      public double getTotalSizeOfCachedQueries() {
          return (double) totalSizeOfCachedQueries;
      }
      
      /**
       * Ratio of hits to hits plus misses, with the denominator floored at 1.0 to avoid dividing
       * by zero: 30 hits and 10 misses give 0.75, and no traffic gives 0.0.
       */
      public double getTotalHitRatioOfCachedQueries() {
          return totalHitCountOfCachedQueries / Math.max(1.0, totalHitCountOfCachedQueries + totalMissCountOfCachedQueries);
      }
      
      // the cache engines report hit/miss counts with different types
      public void update(Map<Object, Object> cache, long numberOfCachedQueries) {
          // Chooses the unboxing path by the ENGINE string. Redis gives hits as a String parsed
          // with Long.parseLong and misses as an Integer, Memcached gives both as Integers, and
          // every other engine gives Longs. A null ENGINE, a missing count or a value of another
          // type throws, and the caller's catch in capture logs it.
          switch ((String)cache.get("ENGINE")) {
              case "Redis":
                  update(numberOfCachedQueries,
                         (Long)cache.get("CACHESIZE"),
                         Long.parseLong((String)cache.get("CACHE_HITCOUNT")),
                         (Integer)cache.get("CACHE_MISSCOUNT"));
                  break;
              case "Memcached":
                  update(numberOfCachedQueries,
                          (Long)cache.get("CACHESIZE"),
                          (Integer)cache.get("CACHE_HITCOUNT"),
                          (Integer)cache.get("CACHE_MISSCOUNT"));
                  break;
              default:
                  update(numberOfCachedQueries,
                         (Long)cache.get("CACHESIZE"),
                         (Long)cache.get("CACHE_HITCOUNT"),
                         (Long)cache.get("CACHE_MISSCOUNT"));
                  break;
          }            
      }
  }

}
