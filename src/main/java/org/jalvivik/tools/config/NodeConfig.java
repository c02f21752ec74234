package org.jalvivik.tools.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The node's published settings: how long the cache keeps a query, and the query types the
 * node serves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class NodeConfig {

	/** Milliseconds. */
	private long cacheTTL;
	@XmlElement(name = "query")
	private List<QueryTypeConfig> queries = new ArrayList<QueryTypeConfig>();

	private NodeConfig() { }

	public NodeConfig(final long cacheTTL, final List<QueryTypeConfig> queries) {
		this.cacheTTL = cacheTTL;
		this.queries = queries;
	}

	public final long getCacheTTL() {
		return cacheTTL;
	}

	public final List<QueryTypeConfig> getQueries() {
		return queries;
	}
}
