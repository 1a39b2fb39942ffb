package com.valbevan.fusionreactor.plugin.ui.extendables;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valbevan.fusionreactor.capi.log.FusionLoggerServiceHook;
import com.valbevan.fusionreactor.plugin.template.helper.Link;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The agent's page endpoint: an HTTP server on the loopback address that answers
 * {@link Link#reactorCommand(String, String)} URLs. It finds the page whose id the URL names among the
 * registered {@link PageContributorImpl} services, hands it the request's query and form parameters,
 * runs its command and answers with its page string (JSON).
 * <p>
 * The port is the system property {@value #PORT_PROPERTY}; 0 (the default) takes any free port. The
 * address is written to the reactor log.
 */
public class PageEndpoint implements HttpHandler {
    public static final String PORT_PROPERTY = "fr.ui.port";

    private final BundleContext context;

    private PageEndpoint(BundleContext context) {
        this.context = context;
    }

    /** Starts the endpoint over the pages registered in the framework of {@code context}. */
    public static void start(BundleContext context) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger(PORT_PROPERTY, 0)), 0);
        ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "fusionreactor-page-endpoint");
            thread.setDaemon(true);
            return thread;
        });
        server.createContext(Link.COMMAND_PATH, new PageEndpoint(context));
        server.setExecutor(executor);
        // the server's dispatcher thread takes the daemon flag of the thread that starts it: the
        // endpoint must not keep the program alive
        Thread starter = new Thread(server::start, "fusionreactor-page-endpoint-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
        FusionLoggerServiceHook.getLogger().log("reactor", Level.INFO, "page endpoint at http://"
                + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + Link.COMMAND_PATH);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> parameters = new HashMap<>();
            addParameters(parameters, exchange.getRequestURI().getRawQuery());
            addParameters(parameters, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object pageId = parameters.get(Link.PAGE_PARAMETER);
            PageContributorImpl page = null;
            ServiceReference<PageContributorImpl> pageReference = null;
            for (ServiceReference<PageContributorImpl> reference : context.getServiceReferences(PageContributorImpl.class, null)) {
                if (pageId != null && pageId.equals(reference.getProperty(PageContributorImpl.PAGE_ID_PROPERTY))) {
                    pageReference = reference;
                    page = context.getService(reference);
                    break;
                }
            }
            if (page == null) {
                respond(exchange, 404, "{\"status\":\"error\",\"message\":\"no such page\"}");
                return;
            }
            try {
                String pageString = page.runCommand(parameters);
                respond(exchange, 200, pageString == null ? "" : pageString);
            } finally {
                context.ungetService(pageReference);
            }
        } catch (Throwable t) {
            FusionLoggerServiceHook.getLogger().log("reactor", Level.WARNING, "page request " + exchange.getRequestURI() + " failed", t);
            respond(exchange, 500, "{\"status\":\"error\",\"message\":\"the page failed\"}");
        }
    }

    /** Adds each {@code name=value} (or bare {@code name}, as "") of a URL-encoded query. */
    static void addParameters(Map<String, Object> parameters, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
