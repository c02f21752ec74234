package org.jalvivik.node;

import java.util.Map;

import org.jalvivik.tools.Util;

/**
 * The node's query actions by query type.
 */
public final class QueryActionMap {

	private final Map<String, QueryAction<?>> queryActions = Util.makeHashMap();

	/**
	 * Registers the action that handles the given query type.
	 */
	public final void register(final String queryType, final QueryAction<?> queryAction) {
		queryActions.put(queryType, queryAction);
	}

	/**
	 * @return the action for the given query type, or <code>null</code> if there is none
	 */
	public final QueryAction<?> getQueryAction(final String queryType) {
		return queryActions.get(queryType);
	}
}
