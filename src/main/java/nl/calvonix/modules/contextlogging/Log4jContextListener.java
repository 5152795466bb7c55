/*
 * Ties the per-application log4j setup to the web application's lifecycle: startup registers a
 * hierarchy through Log4jRepositorySelector, and shutdown removes and closes it.
 */
package nl.calvonix.modules.contextlogging;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Log4jContextListener implements ServletContextListener {
    private static final Log LOG = LogFactory.getLog(Log4jContextListener.class);

    public Log4jContextListener() {
    }

    public void contextDestroyed(ServletContextEvent contextEvent) {
        Log4jRepositorySelector.removeFromRepository();
    }

    public void contextInitialized(ServletContextEvent contextEvent) {
        try {
            Log4jRepositorySelector.init(contextEvent.getServletContext());
        } catch (Exception ex) {
            LOG.error("Unable to initialize context", ex);
        }
    }
}
