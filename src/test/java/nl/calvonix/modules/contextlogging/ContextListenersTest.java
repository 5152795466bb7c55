/*
 * Tests the listeners through start, which builds a Jetty ContextHandler for a context path, sets
 * the logback prefix init parameter when one is given, installs a fresh child class loader as the
 * thread context loader and calls contextInitialized. Assertions then look up appenders by name on
 * the root logger of log4j's current repository or of logback's LoggerContext. The original loader
 * is put back after each test.
 */
package nl.calvonix.modules.contextlogging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerRepository;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.junit.After;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;

/**
 * Calls the listeners as a container does, each web application on a class loader of its own.
 */
public class ContextListenersTest {
	/**
	 * Captured when the test instance is built, before any start call replaces it.
	 */
	private final ClassLoader testLoader = Thread.currentThread().getContextClassLoader();

	@After
	public void restoreLoader() {
		Thread.currentThread().setContextClassLoader(testLoader);
	}

	private ServletContextEvent start(ServletContextListener listener, String contextPath, String logbackPrefix) {
		ContextHandler context = new ContextHandler(contextPath);
		if (logbackPrefix != null) {
			context.setInitParameter(InitParameterLogbackContextListener.INIT_PARAMETER_NAME, logbackPrefix);
		}
		// A new, empty URLClassLoader gives each start its own loader identity, while resource
		// lookups still delegate to the test loader.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[0], testLoader));
		ServletContextEvent event = new ServletContextEvent(context.getServletContext());
		listener.contextInitialized(event);
		return event;
	}

	private static boolean hasLogbackAppender(String name) {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		return loggerContext.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).getAppender(name) != null;
	}

	@Test
	public void log4jGivesEachContextTheHierarchyOfItsFile() {
		LoggerRepository defaultRepository = LogManager.getLoggerRepository();
		start(new Log4jContextListener(), "/shop", null);
		assertNotNull(LogManager.getRootLogger().getAppender("shop"));
		start(new Log4jContextListener(), "/", null);
		assertNotNull(LogManager.getRootLogger().getAppender("ROOT"));
		// With the test loader back, log4j must report its default repository again.
		restoreLoader();
		assertSame(defaultRepository, LogManager.getLoggerRepository());
	}

	@Test
	public void log4jFallsBackToTheDefaultRepository() {
		LoggerRepository defaultRepository = LogManager.getLoggerRepository();
		start(new Log4jContextListener(), "/nofile", null);
		assertSame(defaultRepository, LogManager.getLoggerRepository());
		Log4jContextListener listener = new Log4jContextListener();
		ServletContextEvent shop = start(listener, "/shop", null);
		Logger shopRoot = LogManager.getRootLogger();
		// Destroying the shop context must restore the default repository and remove the appender
		// from the shop hierarchy's root logger.
		listener.contextDestroyed(shop);
		assertSame(defaultRepository, LogManager.getLoggerRepository());
		assertNull(shopRoot.getAppender("shop"));
	}

	@Test
	public void initParameterPrefixPicksTheLogbackFile() {
		start(new InitParameterLogbackContextListener(), "/shop", "shop");
		assertTrue(hasLogbackAppender("shop"));
		// The nofile prefix must leave the shop configuration in place.
		start(new InitParameterLogbackContextListener(), "/shop", "nofile");
		assertTrue(hasLogbackAppender("shop"));
		// An empty prefix must switch to the configuration with a logback appender, and the reset
		// must drop the shop appender.
		start(new InitParameterLogbackContextListener(), "/shop", "");
		assertTrue(hasLogbackAppender("logback"));
		assertFalse(hasLogbackAppender("shop"));
	}

	@Test
	public void logbackContextListenerReadsLogbackXml() {
		start(new InitParameterLogbackContextListener(), "/shop", "shop");
		// Reading logback.xml must replace the shop configuration set up just before.
		start(new LogbackContextListener(), "/shop", null);
		assertTrue(hasLogbackAppender("logback"));
		assertFalse(hasLogbackAppender("shop"));
	}
}
