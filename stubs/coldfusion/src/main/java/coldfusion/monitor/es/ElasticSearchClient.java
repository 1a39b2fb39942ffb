/*
 * Stand-in for Adobe ColdFusion's coldfusion.monitor.es.ElasticSearchClient (the Performance Monitoring
 * Toolset's search client), which no package registry serves. The stand-in server has no such toolset.
 */
package coldfusion.monitor.es;

public enum ElasticSearchClient {
    INSTANCE;

    public boolean isInitialized() {
        return false;
    }
}
