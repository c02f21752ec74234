package org.jalvivik.message;

import java.util.List;

import org.jalvivik.tools.crypto.signature.CertID;
import org.jalvivik.tools.crypto.signature.Identity;

/**
 * What travels with a query: its ID, who asked, and the nodes it passed through.
 */
public final class QueryInfo {

	private final String queryID;
	private final Identity identity;
	private final List<CertID> routedByNodes;

	public QueryInfo(final String queryID, final Identity identity, final List<CertID> routedByNodes) {
		this.queryID = queryID;
		this.identity = identity;
		this.routedByNodes = routedByNodes;
	}

	public final String getQueryID() {
		return queryID;
	}

	public final Identity getIdentity() {
		return identity;
	}

	public final List<CertID> getRoutedByNodes() {
		return routedByNodes;
	}
}
