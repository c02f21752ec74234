/*
 * QueryTypeConfig names one query type listed in NodeConfig. JAXB reads it through its field,
 * using the private no-argument constructor.
 */
package org.jalvivik.tools.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One query type the node serves.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class QueryTypeConfig {

	private String queryType;

	private QueryTypeConfig() { }

	public QueryTypeConfig(final String queryType) {
		this.queryType = queryType;
	}

	public final String getQueryType() {
		return queryType;
	}
}
