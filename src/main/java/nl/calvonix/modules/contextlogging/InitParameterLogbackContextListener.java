package nl.calvonix.modules.contextlogging;

import java.net.URL;

import javax.servlet.ServletContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the context init-param with name
 * logbackConfigurationFilePrefix. e.g. logbackConfigurationFilePrefix=myapp ->
 * logback configuration file must be called myapp-logback.xml Place that file
 * in WEB-INF/classes (or src/main/resource)
 * 
 * If the context-param cannot be found or is empty, 'logback.xml' is used
 * instead
 */
public class InitParameterLogbackContextListener extends AbstractLogbackContextListener {
	private static final Log LOG = LogFactory.getLog(InitParameterLogbackContextListener.class);

	public static final String INIT_PARAMETER_NAME = "logbackConfigurationFilePrefix";
	public static final String FILE_SUFFIX = "-logback.xml";

	@Override
	public URL getLogbackConfigLocation(ServletContext servletContext) {
		String configurationName = servletContext.getInitParameter(INIT_PARAMETER_NAME);

		String filename;
		if (configurationName == null || configurationName.equals("")) {
			LOG.info("No init parameter for specific logback configuration file is set, will use 'logback.xml'");
			filename = "/logback.xml";
		} else {
			// For example, prefix "myapp" gives "/myapp-logback.xml".
			filename = "/" + configurationName + FILE_SUFFIX;
		}
		LOG.debug("filename: " + filename);

		// The leading slash makes the name absolute on the classpath, not relative to the package
		// of LogbackContextListener. Returns null when no such resource exists.
		return LogbackContextListener.class.getResource(filename);
	}
}
