package org.jalvivik.message;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The responses gathered for a query so far, as the node answers them to the user who asked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class ResultSet {

	private String queryID;
	private boolean complete;
	/** Known only when the query is complete without failures; <code>null</code> otherwise. */
	private Integer nodeCount;
	@XmlElement(name = "result")
	private List<Result> results;
	@XmlElement(name = "failure")
	private List<Failure> failures;

	private ResultSet() { }

	public static final ResultSet of(final String queryID, final boolean complete, final Integer nodeCount,
			final List<Result> results, final List<Failure> failures) {
		ResultSet resultSet = new ResultSet();
		resultSet.queryID = queryID;
		resultSet.complete = complete;
		resultSet.nodeCount = nodeCount;
		resultSet.results = results;
		resultSet.failures = failures;
		return resultSet;
	}

	public final String getQueryID() {
		return queryID;
	}

	public final boolean isComplete() {
		return complete;
	}

	public final Integer getNodeCount() {
		return nodeCount;
	}

	public final List<Result> getResults() {
		return results;
	}

	public final List<Failure> getFailures() {
		return failures;
	}
}
