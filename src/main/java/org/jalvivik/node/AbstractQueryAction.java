package org.jalvivik.node;

/**
 * Base for query actions: an action is ready unless it says otherwise.
 */
public abstract class AbstractQueryAction<C> implements QueryAction<C> {

	@Override
	public boolean isReady() {
		return true;
	}
}
