package org.jalvivik.tools.config;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The routing table the node runs with: the URLs of its children.
 */
public final class RoutingTable {

	private final List<URL> children = new ArrayList<URL>();

	/**
	 * @throws ConfigException if a child's address is not a URL
	 */
	public RoutingTable(final RoutingTableConfig config) throws ConfigException {
		for (EndpointConfig endpoint : config.getChildren()) {
			try {
				children.add(new URL(endpoint.getAddress()));
			} catch (MalformedURLException ex) {
				throw new ConfigException("Bad child address in routing table: " + endpoint.getAddress(), ex);
			}
		}
	}

	public final RoutingTableConfig toRoutingTableConfig() throws ConfigException {
		List<EndpointConfig> endpoints = new ArrayList<EndpointConfig>();
		for (URL child : children) {
			endpoints.add(new EndpointConfig(child.toExternalForm()));
		}
		return new RoutingTableConfig(endpoints);
	}
}
