/*
 * Reads MongoDB-related agent settings from the running configuration, which is fetched from FRAPI
 * on first use and then cached. The private typed getters return the supplied default only while
 * no configuration can be obtained, and each public accessor maps one setting key to one of these
 * getters. advancedMongoPointCutsActive instead reads a JVM system property.
 */
package com.valbevan.fusionreactor.agent.pointcuts.database.mongodb;

import com.valbevan.fusionreactor.api.FRAPI;
import com.valbevan.fusionreactor.capi.ConfigurationSurrogate;

public class MongoDBConfig {

  /**
   * Holds the cache; it stays null, and is fetched again on the next call, for as long as FRAPI or
   * its running configuration is unavailable.
   */
  private static ConfigurationSurrogate configInstance;

  private MongoDBConfig() {
  }

  private static ConfigurationSurrogate getConfig() {
    if (configInstance == null) {
      FRAPI instance = FRAPI.getInstance();
      if (null == instance)
        return null;

      configInstance = instance.getRunningConfiguration();
    }
    return configInstance;
  }

  /**
   * The default applies only when there is no configuration; once a configuration exists, its
   * value for the key is returned as is, even for keys it does not define.
   */
  private static boolean getBooleanValue(String key, boolean def) {
    ConfigurationSurrogate runningConfiguration = getConfig();
    if (runningConfiguration == null)
      return def;
    return runningConfiguration.getBooleanValue(key);
  }

  private static int getIntValue(String key, int def) {
    ConfigurationSurrogate runningConfiguration = getConfig();
    if (runningConfiguration == null)
      return def;
    return runningConfiguration.getIntValue(key);
  }

  private static String getStringValue(String key, String def) {
    ConfigurationSurrogate runningConfiguration = getConfig();
    if (runningConfiguration == null) {
      return def;
    }
    return runningConfiguration.getStringValue(key);
  }

  /**
   * The configured size is used only when mongo.text.limit.enabled is true; in every other case
   * the result is Integer.MAX_VALUE.
   */
  public static int getTextLimit() {
    boolean val = getBooleanValue("mongo.text.limit.enabled", false);
    if (val) {
      return getIntValue("mongo.text.limit.size", Integer.MAX_VALUE);
    }
    return Integer.MAX_VALUE;
  }

  public static boolean isStackTraceActive() {
    return getBooleanValue("mongo.stack_recorder.active", false);
  }

  public static int getStackRecorderLimit() {
    return getIntValue("mongo.runtime.limit.stack_recorder", 100);
  }

  /**
   * This reads a jdbc-prefixed key, not a mongo one.
   */
  public static String getStackTracePatternList() {
    return getStringValue("jdbc.stack_recorder.patternlist", "");
  }

  public static boolean isResultCaptureActive() {
    return getBooleanValue("mongo.result.capture.active", false);
  }

  static boolean advancedMongoTransactionsActive() {
    return getBooleanValue("mongo.advanced.transactions.enabled", true);
  }

  public static boolean advancedMongoPointCutsActive() {
    // Boolean.valueOf is true only for "true" ignoring case, so an unset property gives true and
    // any other value gives false.
    return Boolean.valueOf(System.getProperty("mongo.advanced.class.adaption.enabled", "true"));
  }

  public static boolean isQueryPlanActive() {
    return getBooleanValue("mongo.explain.enable", false);
  }

  public static int getQueryPlanThreshold() {
    return getIntValue("mongo.explain.threshold", 3000);
  }

  public static String getExplainLevel() {
    return getStringValue("mongo.queryplan.verbosity", "allPlansExecution");
  }
}
