/*
 * NodeContext holds a node's identity and the things it runs with. Each is set once at
 * construction and never changes. Node reads the ID, URL, config and query map from it, and
 * QueryContext hands it on to query actions.
 */
package org.jalvivik.node;

import org.jalvivik.tools.config.NodeConfig;
import org.jalvivik.tools.config.RoutingTable;
import org.jalvivik.tools.crypto.signature.CertID;

/**
 * What a node is: its ID, URL, config, routing table and query actions.
 */
public final class NodeContext {

	/**
	 * This ID is stamped on every Result the node produces, and it keys the node's cache.
	 */
	private final CertID nodeID;
	private final String nodeURL;
	private final NodeConfig nodeConfig;
	private final RoutingTable routingTable;
	/**
	 * Node.query looks up actions here by query type. A type with no action makes it throw
	 * UnknownQueryTypeException.
	 */
	private final QueryActionMap queryMap;

	public NodeContext(final CertID nodeID, final String nodeURL, final NodeConfig nodeConfig,
			final RoutingTable routingTable, final QueryActionMap queryMap) {
		this.nodeID = nodeID;
		this.nodeURL = nodeURL;
		this.nodeConfig = nodeConfig;
		this.routingTable = routingTable;
		this.queryMap = queryMap;
	}

	public final CertID getNodeID() {
		return nodeID;
	}

	public final String getNodeURL() {
		return nodeURL;
	}

	public final NodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public final RoutingTable getRoutingTable() {
		return routingTable;
	}

	public final QueryActionMap getQueryMap() {
		return queryMap;
	}
}
