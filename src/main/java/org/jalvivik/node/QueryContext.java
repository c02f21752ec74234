package org.jalvivik.node;

/**
 * The environment a query is performed in.
 */
public final class QueryContext {

	private final NodeContext nodeContext;

	public QueryContext(final NodeContext nodeContext) {
		this.nodeContext = nodeContext;
	}

	/**
	 * @return the context of the node performing the query, which may be <code>null</code>
	 */
	public final NodeContext getNodeContext() {
		return nodeContext;
	}
}
