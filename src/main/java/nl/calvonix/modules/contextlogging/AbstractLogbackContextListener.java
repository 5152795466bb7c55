/*
 * Loads a logback configuration at servlet context start: contextInitialized asks the subclass for
 * a URL, resets the logback LoggerContext behind SLF4J and runs a JoranConfigurator bound to it on
 * that URL. Reset comes only after a non-null URL, and contextDestroyed does nothing, so the
 * configuration outlives the application.
 */
package nl.calvonix.modules.contextlogging;

import java.net.URL;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

/**
 * Configures logback from the file that the subclass names. Failures are only logged, so the web
 * application still starts.
 */
public abstract class AbstractLogbackContextListener implements ServletContextListener {
	private static final Log LOG = LogFactory.getLog(AbstractLogbackContextListener.class);

	public abstract URL getLogbackConfigLocation(ServletContext servletContext);

	public void contextInitialized(ServletContextEvent contextEvent) {
		URL location = getLogbackConfigLocation(contextEvent.getServletContext());
		if (location == null) {
			// Without a file the current configuration stays.
			LOG.error("No logback configuration file found, logback is not configured");
			return;
		}
		// The cast requires SLF4J to be bound to logback.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// Reset drops the existing appenders and logger settings, so the file replaces the old
		// configuration instead of adding to it.
		loggerContext.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(loggerContext);
		try {
			configurator.doConfigure(location);
		} catch (JoranException ex) {
			LOG.error("Unable to configure logback from " + location, ex);
		}
	}

	public void contextDestroyed(ServletContextEvent contextEvent) {
	}
}
