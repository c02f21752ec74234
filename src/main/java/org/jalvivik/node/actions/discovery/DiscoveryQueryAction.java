package org.jalvivik.node.actions.discovery;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.jalvivik.message.serializer.SerializationException;
import org.jalvivik.node.AbstractQueryAction;
import org.jalvivik.node.QueryAction;
import org.jalvivik.node.QueryActionMap;
import org.jalvivik.node.QueryContext;
import org.jalvivik.node.UnknownQueryTypeException;
import org.jalvivik.tools.JAXBUtils;
import org.jalvivik.tools.Util;
import org.jalvivik.tools.config.ConfigException;
import org.jalvivik.tools.config.QueryTypeConfig;
import org.jalvivik.tools.config.RoutingTable;
import org.jalvivik.tools.crypto.PKITool;

/**
 * Answers a discovery query with an XML snapshot of this node: its identity, config, routing
 * table, certificate, and the readiness of each configured query type.
 */
public final class DiscoveryQueryAction extends AbstractQueryAction<DiscoveryCriteria> {
	
	// Preliminaries
	private static final Logger log = Logger.getLogger(DiscoveryQueryAction.class);
	private static final boolean INFO = log.isInfoEnabled();


	/**
	 * Builds a discovery XML response message based upon the query context,
	 * which includes the environment this node is running in.  The classic use
	 * case here is poking a hosted node to see the following:
	 * - what are the query actions its supporting
	 * - are those query actions ready (i.e., can they handle queries)
	 */
	@Override
	public final String perform(final QueryContext context, final DiscoveryCriteria queryCriteria) {
		// The criteria are ignored because DiscoveryCriteria has no fields to read.
		Util.guardNotNull(context);
		return getDiscoveryXML(context);
	}
	
	/**
	 * Fills in a <code>DiscoveryResult</code> object based upon the local node's 
	 * query action settings.
	 */
	private final DiscoveryResult makeDiscoveryResult(final QueryContext context) {
		Util.guardNotNull(context);
		DiscoveryResult result = new DiscoveryResult();
		
		if (context.getNodeContext() != null) {
			result.setNodeURL(context.getNodeContext().getNodeURL());
			result.setNodeID(context.getNodeContext().getNodeID());
			result.setNodeConfig(context.getNodeContext().getNodeConfig());
			
			// If the routing table can't be converted, the routing table element is left empty
			// rather than failing the whole response.
			try {	
				RoutingTable routingTable = context.getNodeContext().getRoutingTable();
				result.setRoutingTableConfig(routingTable.toRoutingTableConfig());
			} catch (ConfigException ex) {
				result.setRoutingTableConfig(null);
			}
		}
		
		// Failures here and for the certificate are only logged, so discovery still returns
		// whatever else it gathered.
		try {
			fillInQueryActionStates(context, result);	
		} catch (UnknownQueryTypeException ex) {
			log.warn("Error determining query action states: ", ex);
		}
		
		try {
			result.setX509Data(PKITool.getInstance().getMyX509());
		} catch (ConfigException ex) {
			log.warn("Error determining this node's public certificate");
		}
		
		return result;
	}

	/**
	 * Fills in the query action states 
	 */
	private final void fillInQueryActionStates(final QueryContext context, final DiscoveryResult result) {
		// Without a node context there is no query map or node config, so the state map stays
		// empty.
		if (context.getNodeContext() == null) {
			return;
		}
		
		QueryActionMap queryActionMap = context.getNodeContext().getQueryMap();
		
		if (queryActionMap != null && result.getNodeConfig() != null) {
			// Only query types listed in the node config get an entry. A listed type with no
			// registered action is reported as Unknown.
			for (QueryTypeConfig qtc : result.getNodeConfig().getQueries()) {
				String queryName = qtc.getQueryType();
				QueryAction<?> queryAction = queryActionMap.getQueryAction(queryName);
				result.getQueryActionStates().put(queryName, getQueryActionState(queryAction));
			}
		}
	}
	
	/**
	 * Returns the query action state declaration corresponding to the query 
	 * action provided.
	 *  
	 * @return <code>Unknown</code> if <code>queryAction</code> is 
	 * 			<code>null</code>, <code>Ready</code> if the action is ready,
	 * 			<code>NotReady</code> otherwise
	 */
	private static final DiscoveryResult.QueryActionState getQueryActionState(final QueryAction<?> queryAction) {
		if (queryAction == null) {
			return DiscoveryResult.QueryActionState.Unknown;
		}
		return DiscoveryResult.QueryActionState.valueOf(queryAction.isReady());
	}

	@Override
	public final DiscoveryCriteria unmarshal(final String queryCriteria) {
		try {
			return (DiscoveryCriteria) JAXBUtils.unmarshal(queryCriteria, DiscoveryCriteria.class);
		} catch (JAXBException ex) {
			// Unchecked wrapper, so callers of unmarshal see a serialization failure rather than a
			// JAXB one.
			throw new SerializationException("Could not unmarshal discovery query criteria: " + ex);
		}
	}
	
	public final String getDiscoveryXML(final QueryContext context) {
		try {
			return JAXBUtils.marshalToString(makeDiscoveryResult(context));
		} catch (JAXBException ex) {
			log.error("Error getting leaf config: ", ex);
			// On a marshalling failure, callers get an empty string instead of an exception.
			return "";
		}
	}
	
}
