package org.jalvivik.node;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jalvivik.message.BroadcastResult;
import org.jalvivik.message.BroadcastResults;
import org.jalvivik.message.QueryInfo;
import org.jalvivik.message.Result;
import org.jalvivik.message.StatusCode;
import org.jalvivik.node.cache.Cache;
import org.jalvivik.node.cache.MemoryResidentCache;
import org.jalvivik.node.cache.QueryCompletionSignaller;
import org.jalvivik.tools.crypto.signature.CertID;
import org.jalvivik.tools.crypto.signature.Identity;

/**
 * A running node: it performs the queries sent to it and gathers their results in its cache.
 */
public final class Node implements QueryCompletionSignaller {

	private static final Logger log = Logger.getLogger(Node.class);

	private final NodeContext nodeContext;
	private final MemoryResidentCache cache;

	public Node(final NodeContext nodeContext) {
		this.nodeContext = nodeContext;
		this.cache = new MemoryResidentCache(nodeContext.getNodeID(), nodeContext.getNodeConfig(), this);
	}

	public final MemoryResidentCache getCache() {
		return cache;
	}

	/**
	 * Performs a query on this node and gathers its result in the cache. This node forwards
	 * to no other node.
	 *
	 * @return the status this node reports of the query
	 * @throws UnknownQueryTypeException if no action serves the query type
	 */
	public final StatusCode query(final String queryType, final String queryId, final Identity identity,
			final String queryCriteria) {
		QueryAction<?> queryAction = nodeContext.getQueryMap().getQueryAction(queryType);
		if (queryAction == null) {
			throw new UnknownQueryTypeException("No action for query type " + queryType);
		}
		return perform(queryAction, new QueryInfo(queryId, identity, Collections.<CertID>emptyList()), queryCriteria);
	}

	private final <C> StatusCode perform(final QueryAction<C> queryAction, final QueryInfo queryInfo,
			final String queryCriteria) {
		C criteria = queryAction.unmarshal(queryCriteria);
		cache.initQuery(queryInfo);
		StatusCode status = StatusCode.QueryStarted;
		try {
			String xml = queryAction.perform(new QueryContext(nodeContext), criteria);
			cache.aggregate(queryInfo, new Result(nodeContext.getNodeID(), nodeContext.getNodeURL(), xml));
		} catch (RuntimeException ex) {
			log.warn("Query " + queryInfo.getQueryID() + " failed: ", ex);
			status = StatusCode.QueryActionFailed;
		}
		List<BroadcastResult> none = Collections.emptyList();
		cache.expectResponse(queryInfo, Collections.singleton(status),
				new BroadcastResults(nodeContext.getNodeURL(), none, none, none));
		return status;
	}

	@Override
	public void signalCompletionOf(final String queryId, final Cache cache) {
		log.info("Query " + queryId + " is complete");
	}

	/**
	 * Stops this node: its cache is destroyed.
	 */
	public final void shutDown() {
		cache.destroy();
	}
}
