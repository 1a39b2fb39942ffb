package com.valbevan.fusionreactor.plugin.coldfusion;

/**
 * The agent's view of ColdFusion's sessions.
 */
public class ColdFusionSessionsTracker {

    /**
     * Whether ColdFusion keeps its sessions in a Redis store, where its monitoring service cannot count them.
     * The agent reads no session-store setting of ColdFusion, so it takes ColdFusion's default (in memory).
     */
    public static boolean isRedisSessionStore() {
        return false;
    }
}
