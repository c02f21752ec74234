package org.jalvivik.node;

/**
 * What a node does for one type of query.
 *
 * @param <C> the type of the query's criteria
 */
public interface QueryAction<C> {

	/**
	 * Performs the query and returns its result as XML.
	 */
	String perform(QueryContext context, C queryCriteria);

	/**
	 * Reads the query's criteria from XML.
	 */
	C unmarshal(String queryCriteria);

	/**
	 * Whether this action can handle queries now.
	 */
	boolean isReady();
}
