/*
 * Supplies logback.xml from the classpath root to the base listener; getResource returns null when
 * it is absent, which keeps the current configuration.
 */
package nl.calvonix.modules.contextlogging;

import java.net.URL;

import javax.servlet.ServletContext;

/**
 * Configures logback from logback.xml on the classpath.
 */
public class LogbackContextListener extends AbstractLogbackContextListener {
	@Override
	public URL getLogbackConfigLocation(ServletContext servletContext) {
		return LogbackContextListener.class.getResource("/logback.xml");
	}
}
