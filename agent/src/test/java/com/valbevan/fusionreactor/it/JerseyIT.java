/*
 * Deploys a Jersey resource on an embedded Grizzly server, calls three routes through
 * HttpURLConnection, then reads the agent's transaction and span logs to check the Jersey
 * transactions and their route-named spans. ItemResource supplies the three cases: a plain string
 * result, an exception when the id is "broken", and a sub-resource method returning 202. line
 * polls a log file until one line contains every given fragment.
 */
package com.valbevan.fusionreactor.it;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.junit.Test;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jersey 2 resource methods served by an embedded Grizzly server become Jersey transactions with spans named after the route. */
public class JerseyIT {

    /**
     * The class template items/{id} sits under the server's /shop/ base, so the route names in
     * spans.log begin with /items/{id}.
     */
    @Path("items/{id}")
    public static class ItemResource {
        @GET
        public String get(@PathParam("id") String id) {
            if (id.equals("broken")) {
                // No exception mapper handles this exception, so Jersey answers 500 and the
                // transaction records the throwable.
                throw new IllegalStateException("no item " + id);
            }
            return "item " + id;
        }

        /**
         * This sub-resource method adds "reviews" to the class template, and its 202 is the status
         * the transaction must report.
         */
        @GET
        @Path("reviews")
        public Response reviews(@PathParam("id") String id) {
            return Response.status(202).entity("reviews of " + id).build();
        }
    }

    @Test
    public void eachResourceMethodCallIsAJerseyTransactionWithItsStatusAndARouteNamedSpan() throws Exception {
        // Port 0 lets Grizzly bind a free port, which is read back from the first listener; the
        // shop path segment is expected as the applicationName.
        HttpServer server = GrizzlyHttpServerFactory.createHttpServer(URI.create("http://127.0.0.1:0/shop/"), new ResourceConfig(ItemResource.class));
        try {
            String base = "http://127.0.0.1:" + server.getListeners().iterator().next().getPort() + "/shop/items/";
            // The query string ?color=red is left out of the recorded description, which ends at
            // the 7.
            assertEquals(200, get(base + "7?color=red"));
            assertEquals(500, get(base + "broken"));
            assertEquals(202, get(base + "8/reviews"));

            String item = line("transaction", "\tflavour=Jersey\t", "\tdescription=" + base + "7\t");
            assertTrue(item, item.contains("\tsubflavour=GET\tname=" + ItemResource.class.getName() + ".get\t"));
            assertTrue(item, item.contains("error=false"));
            assertTrue(item, item.contains("methodName=get, declaringClass=" + ItemResource.class.getName() + ", returnType=java.lang.String, webMethod=GET"));
            assertTrue(item, item.contains("status=200"));
            assertTrue(item, item.contains("internal={applicationName=shop}"));
            // its span, renamed to the route, with the path parameter
            line("spans", "\tname=/items/{id}\t", "\tkind=INTERNAL\t", "\tattributes={http.request.route.path_parameter.id=7}\t");

            String broken = line("transaction", "\tflavour=Jersey\t", "\tdescription=" + base + "broken\t");
            assertTrue(broken, broken.contains("error=true\tthrowable=java.lang.IllegalStateException: no item broken"));
            assertTrue(broken, broken.contains("status=500"));

            // a sub-resource method: the route joins the class's and the method's templates; the status is the one returned
            String reviews = line("transaction", "\tflavour=Jersey\t", "\tdescription=" + base + "8/reviews\t");
            assertTrue(reviews, reviews.contains("status=202"));
            line("spans", "\tname=/items/{id}/reviews\t", "\tattributes={http.request.route.path_parameter.id=8}\t");
        } finally {
            // shutdownNow runs in finally, so the server stops even when an assertion fails.
            server.shutdownNow();
        }
    }

    static int get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // getResponseCode returns a 500 instead of throwing, so the error case can be compared
            // like the other two.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** The first line of the agent's log of that name that holds every part; waits for the server thread to write it. */
    static String line(String log, String... parts) throws Exception {
        File file = new File(System.getProperty("it.log.dir"), log + ".log");
        // Fifty tries 100 ms apart give the server thread about five seconds to write the line.
        for (int i = 0; i < 50; i++) {
            for (String line : file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
                // Every part must appear in the same line, and the first such line is returned.
                if (Arrays.stream(parts).allMatch(line::contains)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no line with " + Arrays.toString(parts) + " in " + file);
    }
}
