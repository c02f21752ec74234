/*
 * Hooks into the servlet container's lifecycle so that destroying the web application's context
 * calls the node registry's static shutDown; startup does nothing.
 */
package org.jalvivik.node.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.jalvivik.node.NodeRegistry;

public class NodeShutdownServletContextListener implements ServletContextListener {

    @Override
    public void contextDestroyed(ServletContextEvent context) {
        NodeRegistry.shutDown();
    }

    @Override
    public void contextInitialized(ServletContextEvent context) {
    }
}
