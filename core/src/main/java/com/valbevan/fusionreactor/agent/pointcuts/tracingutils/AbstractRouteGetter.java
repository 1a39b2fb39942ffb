package com.valbevan.fusionreactor.agent.pointcuts.tracingutils;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;

import java.management.fusionreactor.ITraceAPIWrapper;
import java.management.fusionreactor.ITrackedSpan;
import java.management.fusionreactor.Management;
import java.util.Map;

public abstract class AbstractRouteGetter {

    /**
     * Static and public, so one switch covers every subclass; a failure in any one of them turns
     * route naming off for all.
     */
    public static boolean templatedRouteEnabled = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.route.templated.enabled", "true"));

    private static final boolean ADD_TEMPLATED_PATH_PARAMETERS = Boolean.parseBoolean(System.getProperty("fr.observability.trace.attributes.route.templated.parameters.enabled", "true"));

    /**
     * Names the span of the relevant transaction after the request's templated route, then adds
     * each template variable as a span attribute. It returns quietly when disabled, on null input,
     * or when there is no API wrapper, route or span.
     */
    public void updateSpanWithRouteInfo(BaseTransaction txn, Object request){
        try {
            if (!templatedRouteEnabled || txn == null || request == null) {
                return;
            }

            ITraceAPIWrapper tracesAPIWrapper = Management.getTracesAPIWrapper();

            if (tracesAPIWrapper == null) {
                return;
            }

            String route = getTemplatedRoute(request);

            if (route == null || route.isEmpty()){
                return ;
            }

            // The span belongs to the transaction chosen by getRelevantTransaction, which may be a
            // parent or master rather than txn itself.
            ITrackedSpan trackedSpan = tracesAPIWrapper.getTrackedSpan(getRelevantTransaction(txn));
            if (trackedSpan == null) {
                return;
            }
            // The span is renamed before the parameter switch is checked, so names are still
            // updated when parameters are disabled.
            trackedSpan.updateSpanName(route);

            if (!ADD_TEMPLATED_PATH_PARAMETERS){
                return;
            }

            Map<String, String> templatePathParameters = getTemplateVariables(request);
            if (templatePathParameters == null || templatePathParameters.isEmpty()) {
                return;
            }
            for (Map.Entry<String, String> templatePathParameter: templatePathParameters.entrySet()) {
                String key = templatePathParameter.getKey();
                String value = templatePathParameter.getValue();
                if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
                    continue;
                }
                // A key "id" with value "42" gives the attribute
                // "http.request.route.path_parameter.id" = "42".
                trackedSpan.setSpanAttribute("http.request.route.path_parameter." + key, value);
            }
        } catch (Throwable t){
            // Any error disables route getting for the rest of the run; nothing in this class
            // turns it back on.
            setRouteEnabled(false);
            PointCutUtil.debugLogException("Error occurred whilst getting route from request. Span route getting disabled.", t);
        }

    }

    protected void setRouteEnabled(boolean enable){
        templatedRouteEnabled = enable;
    }

    protected abstract String getTemplatedRoute(Object request) throws Throwable;

    protected abstract Map<String, String> getTemplateVariables(Object request) throws Throwable;


    /**
     * Determines whether the given transaction should be used when attempting to get information from the transaction's span.
     * <p>
     * If the transaction has a parent, and it was a web request, that is chosen.
     * Failing that, the master transaction is chosen if there is one, otherwise the given transaction itself.
     *
     * @param txn the transaction with the relevant span
     * @return the transaction to be used to get the span information
     */
    protected BaseTransaction getRelevantTransaction(BaseTransaction txn) {
        // For a child whose parent has flavor "WebRequest", the parent's span is used, even when a
        // master transaction exists.
        return txn.getParent() != null && txn.getParent().getFlavor().equals("WebRequest") ? txn.getParent() : txn.getMasterTransaction() == null ? txn : txn.getMasterTransaction();
    }
}
