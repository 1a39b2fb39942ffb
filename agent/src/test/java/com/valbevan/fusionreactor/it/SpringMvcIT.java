/*
 * Runs a Spring MVC app in an embedded Jetty on a loopback port and checks what the agent logged
 * for it. Each request passes a filter, then the DispatcherServlet, which calls ItemController and
 * renders through WebConfig's view resolver. Afterwards the JerseyIT helpers read the transaction
 * and spans logs, and each request's Jetty transaction id is used to find the Spring transactions
 * whose parent it is.
 */
package com.valbevan.fusionreactor.it;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.valbevan.fusionreactor.it.JerseyIT.get;
import static com.valbevan.fusionreactor.it.JerseyIT.line;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Spring MVC handler methods and view renders in an embedded Jetty become Spring transactions; the request's span is named after the mapping. */
public class SpringMvcIT {

    @Controller
    public static class ItemController {
        @GetMapping("/items/{id}")
        public String item(@PathVariable("id") String id, Model model) {
            // The id put in the model is what the resolved view prints, so /items/7 answers "item
            // 7".
            model.addAttribute("id", id);
            return "item";
        }

        @GetMapping("/broken/{id}")
        public String broken(@PathVariable("id") String id) {
            // Always throws, so the dispatch ends in the 500 the test expects for /broken/9, and
            // its handler transaction must carry error=true and this message.
            throw new IllegalStateException("no item " + id);
        }
    }

    @Configuration
    @EnableWebMvc
    public static class WebConfig {
        @Bean
        public ItemController itemController() {
            return new ItemController();
        }

        /** Every view name resolves to a view that prints the name and the model's id. */
        @Bean
        public ViewResolver viewResolver() {
            // The resolver ignores the locale and returns a View lambda whose render writes to the
            // response; for view "item" and id 7 the body is "item 7".
            return (viewName, locale) -> (model, request, response) -> response.getWriter().print(viewName + " " + model.get("id"));
        }
    }

    @Test
    public void eachHandlerCallAndRenderIsASpringTransactionInTheRequestWhoseSpanIsNamedAfterTheMapping() throws Exception {
        // The context is handed to the servlet unrefreshed; the DispatcherServlet refreshes it
        // when it starts, which registers WebConfig's beans.
        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");
        // a filter wraps the requests with a query, as security filters do
        handler.addFilter(new FilterHolder(new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
                HttpServletRequest http = (HttpServletRequest) request;
                // Only requests with a query string are wrapped: /items/7?wrapped and
                // /broken/9?wrapped reach Spring through an HttpServletRequestWrapper, /items/8 as
                // Jetty's own request, so the checks below cover both kinds.
                chain.doFilter(http.getQueryString() == null ? http : new HttpServletRequestWrapper(http), response);
            }

            public void destroy() {
            }
        }), "/*", null);
        // Port 0 lets the system choose a free port; the bound port is read back from the first
        // connector once the server has started.
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        server.setHandler(handler);
        server.start();
        try {
            String base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            assertEquals(200, get(base + "/items/7?wrapped"));
            assertEquals(200, get(base + "/items/8"));
            // The handler's exception surfaces as a 500 response.
            assertEquals(500, get(base + "/broken/9?wrapped"));

            // The wrapped request 7 and the plain request 8 must produce the same records.
            for (String id : new String[]{"7", "8"}) {
                // The query is not part of the description: /items/7?wrapped is found as base +
                // "/items/7".
                String request = line("transaction", "\tflavour=JettyHandler\t", "\tdescription=" + base + "/items/" + id + "\t");
                // The id lies between "\tid=" (4 characters) and "\tparent=", so
                // "...\tid=42\tparent=..." gives "42"; this needs id to come just before parent in
                // the line.
                String requestId = request.substring(request.indexOf("\tid=") + 4, request.indexOf("\tparent="));
                // An empty subflavour singles out the handler call from the render, which has
                // subflavour Render under the same parent.
                String handle = line("transaction", "\tparent=" + requestId + "\t", "\tflavour=Spring\t", "\tsubflavour=\t");
                // The name holds the controller's full class name, the description only its simple
                // name.
                assertTrue(handle, handle.contains("\tname=" + ItemController.class.getName() + ".item\tdescription=ItemController.item\t"));
                assertTrue(handle, handle.contains("error=false"));
                String render = line("transaction", "\tparent=" + requestId + "\t", "\tflavour=Spring\tsubflavour=Render\t");
                assertTrue(render, render.contains("\tdescription=Reference to view with name 'item'\t"));
                assertTrue(render, render.contains("internal={springViewName=item}"));
                // the request's span, renamed to the mapping, with the path variable
                line("spans", "\tname=/items/{id}\t", "\tkind=SERVER\t", "\tattributes={http.request.route.path_parameter.id=" + id + "}\t");
            }

            String broken = line("transaction", "\tflavour=JettyHandler\t", "\tdescription=" + base + "/broken/9\t");
            String brokenId = broken.substring(broken.indexOf("\tid=") + 4, broken.indexOf("\tparent="));
            String handle = line("transaction", "\tparent=" + brokenId + "\t", "\tflavour=Spring\t");
            assertTrue(handle, handle.contains("\tname=" + ItemController.class.getName() + ".broken\t"));
            assertTrue(handle, handle.contains("error=true\tthrowable=java.lang.IllegalStateException: no item 9"));
            line("spans", "\tname=/broken/{id}\t", "\tattributes={http.request.route.path_parameter.id=9}\t");
        } finally {
            // In finally so the server and its port are released even when an assertion fails.
            server.stop();
        }
    }
}
