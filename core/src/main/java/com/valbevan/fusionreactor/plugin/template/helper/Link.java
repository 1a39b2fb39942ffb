package com.valbevan.fusionreactor.plugin.template.helper;

/**
 * URLs of the agent's page endpoint.
 */
public class Link {
    /** The endpoint's path; the page id is the query parameter {@link #PAGE_PARAMETER}. */
    public static final String COMMAND_PATH = "/reactor/command";

    public static final String PAGE_PARAMETER = "page";

    private Link() {
    }

    /**
     * The URL that runs a page's command, e.g. {@code reactorCommand("p", "&save")} gives
     * {@code /reactor/command?page=p&save}. The extra query is appended as it is.
     */
    public static String reactorCommand(String pageUrlId, String extraQuery) {
        return COMMAND_PATH + "?" + PAGE_PARAMETER + "=" + pageUrlId + (extraQuery == null ? "" : extraQuery);
    }
}
