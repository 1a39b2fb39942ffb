package com.valbevan.fusionreactor.plugin.ui.extendables;

import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * A plugin page. A subclass is an OSGi component: when it is activated, it is registered as a
 * {@code PageContributorImpl} service with its page id under {@link #PAGE_ID_PROPERTY}, which is how
 * the agent's page endpoint ({@link PageEndpoint}) finds it. For each request the endpoint fills
 * {@link #parameters}, runs {@link #doCommand()} and answers with what it passed to
 * {@link #setPageString(String)}.
 */
public abstract class PageContributorImpl {
    public static final String PAGE_ID_PROPERTY = "page.id";

    /** The request's parameters, each a String ("" for a parameter without a value). */
    protected Map<String, Object> parameters = new HashMap<>();

    private String pageString;

    private ServiceRegistration<PageContributorImpl> registration;

    protected abstract void doCommand() throws Exception;

    protected abstract String getPageUrlId();

    protected void setPageString(String pageString) {
        this.pageString = pageString;
    }

    /** Called by the component runtime: makes the page reachable. */
    protected void activate(BundleContext context) {
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(PAGE_ID_PROPERTY, getPageUrlId());
        registration = context.registerService(PageContributorImpl.class, this, properties);
    }

    /** Called by the component runtime: the page is no longer reachable. */
    protected void deactivate(BundleContext context) {
        if (registration != null) {
            registration.unregister();
            registration = null;
        }
    }

    /** Runs the page's command with the request's parameters and returns the page string (null if none was set). */
    synchronized String runCommand(Map<String, Object> requestParameters) throws Exception {
        parameters = requestParameters;
        pageString = null;
        doCommand();
        return pageString;
    }
}
