package org.jalvivik.node;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes running in this process.
 */
public final class NodeRegistry {

	private static final List<Node> nodes = new ArrayList<Node>();

	private NodeRegistry() { }

	public static final synchronized void register(final Node node) {
		nodes.add(node);
	}

	public static final synchronized List<Node> getNodes() {
		return new ArrayList<Node>(nodes);
	}

	/**
	 * Shuts each registered node down and empties the registry.
	 */
	public static final synchronized void shutDown() {
		for (Node node : nodes) {
			node.shutDown();
		}
		nodes.clear();
	}
}
