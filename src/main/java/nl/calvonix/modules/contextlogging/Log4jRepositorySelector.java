/*
 * Gives each web application its own log4j hierarchy, chosen by the current thread's context class
 * loader. The first init installs one selector instance in LogManager. Each init call then loads
 * an XML file named after the context path into a new Hierarchy and stores it under the caller's
 * loader. getLoggerRepository looks up that loader on every logger lookup and falls back to the
 * repository that was active before installation. removeFromRepository shuts the stored hierarchy
 * down. The state is all static: init and remove are class-synchronized, and the map is a
 * synchronized map, so lookups can run concurrently with them.
 */
package nl.calvonix.modules.contextlogging;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

public class Log4jRepositorySelector implements RepositorySelector {
    private static final Log LOG = LogFactory.getLog(Log4jRepositorySelector.class);

    private static boolean initialized = false;
    /**
     * log4j keeps this object as the selector's guard, so replacing the selector later needs the
     * same instance.
     */
    private static Object guard = LogManager.getRootLogger();
    private static Map<ClassLoader, Hierarchy> repositories =
            Collections.synchronizedMap(new HashMap<ClassLoader, Hierarchy>());
    private static LoggerRepository defaultRepository;

    public static synchronized void init(ServletConfig servletConfig) throws ServletException {
        init(servletConfig.getServletContext());
    }

    public static synchronized void init(ServletContext servletContext) throws ServletException {
        // only do this once, no matter how often this method is called, ends up
        // just adding needed repository
        if (!initialized) {
            // Must be captured before the selector is installed, because afterwards LogManager
            // would route this call through the selector itself.
            defaultRepository = LogManager.getLoggerRepository();
            LogManager.setRepositorySelector(new Log4jRepositorySelector(), guard);
            initialized = true;
        }

        Hierarchy hierarchy = loadLog4JConfig(servletContext);

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        // The key is the caller's context class loader, so init must run on a thread of the web
        // application. A second init from the same loader replaces the map entry without shutting
        // down the previous hierarchy.
        repositories.put(loader, hierarchy);
    }

    public static synchronized void removeFromRepository() {
        // Removes and shuts down only the hierarchy of the calling thread's context class loader.
        Hierarchy hierarchy = repositories.remove(Thread.currentThread().getContextClassLoader());
        if (hierarchy != null) {
            hierarchy.shutdown();
        }
    }

    private static Hierarchy loadLog4JConfig(ServletContext servletContext) throws ServletException {
        String contextPath = servletContext.getContextPath();
        if (LOG.isDebugEnabled()) {
            LOG.debug("contextPath: " + contextPath);
        }
        if ("".equals(contextPath)) {
            // For example, "/shop" resolves to "/shop-log4j.xml", and the root application ""
            // resolves to "/ROOT-log4j.xml", both looked up from the classpath root.
            contextPath = "/ROOT";
        }
        String log4jFile = contextPath + "-log4j.xml";
        if (LOG.isDebugEnabled()) {
            LOG.debug("Log4j Filename: " + log4jFile);
        }
        try {
            InputStream log4JConfigStream = Log4jRepositorySelector.class.getResourceAsStream(log4jFile);

            // DEBUG is the root level until the XML file sets its own.
            Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
            new DOMConfigurator().doConfigure(log4JConfigStream, hierarchy);
            return hierarchy;
        } catch (Exception e) {
            // Any failure while loading or configuring is reported as a ServletException that
            // names the file.
            throw new ServletException("Unable to find/parse log configuration file " + log4jFile, e);
        }
    }

    private Log4jRepositorySelector() {
    }

    public LoggerRepository getLoggerRepository() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        LoggerRepository repository = repositories.get(loader);
        if (repository == null) {
            // Threads whose loader was never registered, or was already removed, get the original
            // log4j repository.
            return defaultRepository;
        } else {
            return repository;
        }
    }
}
