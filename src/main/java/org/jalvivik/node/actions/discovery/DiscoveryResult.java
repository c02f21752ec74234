/*
 * Carries what a node reports about itself in answer to a discovery query: its identity, URL,
 * configuration, routing table configuration, certificate data and a readiness state per query
 * type. With field access, JAXB binds the fields directly, so the XML element for the routing
 * table is named routingTable rather than routingTableConfig. DiscoveryQueryAction fills one
 * through its setters and its live state map, then marshals it to a string.
 */
package org.jalvivik.node.actions.discovery;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.jalvivik.tools.Util;
import org.jalvivik.tools.config.NodeConfig;
import org.jalvivik.tools.config.RoutingTableConfig;
import org.jalvivik.tools.crypto.signature.CertData;
import org.jalvivik.tools.crypto.signature.CertID;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscoveryResult")
@XmlRootElement
public final class DiscoveryResult {

	public enum QueryActionState {
		Ready, 
		NotReady, 
		Unknown;
		/**
		 * Overloads the enum's implicit valueOf(String): true gives Ready and false gives
		 * NotReady, so Unknown can only come from elsewhere, such as the caller finding no action
		 * for a query type.
		 */
		public static final QueryActionState valueOf(final boolean isReady) {
			return isReady ? Ready : NotReady;
		}
	}

	/**
	 * Required in the schema, yet it is left out of equals and hashCode, so two results that
	 * differ only in node ID compare equal.
	 */
	@XmlElement(required = true) private CertID nodeID;
	@XmlElement(required = false) private String nodeURL;
	@XmlElement(required = false) private NodeConfig nodeConfig;
	@XmlElement(required = false) private RoutingTableConfig routingTable;
	@XmlElement(required = false) private CertData x509Data;
	/**
	 * Created at construction and final, with no setter; callers add entries through the map
	 * returned by getQueryActionStates.
	 */
	private final Map<String, QueryActionState> queryActionStates = Util.makeHashMap();
	
	public CertID getNodeID() {
		return nodeID;
	}
	
	public void setNodeID(final CertID nodeID) {
		this.nodeID = nodeID;
	}

	public final NodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public final void setNodeConfig(final NodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
	}
	
	public final RoutingTableConfig getRoutingTableConfig() {
		return routingTable;
	}

	public final void setRoutingTableConfig(final RoutingTableConfig routingTable) {
		this.routingTable = routingTable;
	}

	/**
	 * Returns the field itself, not a copy, so a put on the result changes this object's state and
	 * what it marshals.
	 */
	public final Map<String, QueryActionState> getQueryActionStates() {
		return queryActionStates;
	}

	public CertData getX509Data() {
		return x509Data;
	}

	public void setX509Data(CertData x509Data) {
		this.x509Data = x509Data;
	}

	public String getNodeURL() {
		return nodeURL;
	}

	public void setNodeURL(String nodeURL) {
		this.nodeURL = nodeURL;
	}

	/**
	 * Folds the five fields that equals compares with multiplier 31, starting at 1; a null field
	 * adds 0 at its step.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nodeConfig == null) ? 0 : nodeConfig.hashCode());
		result = prime * result + ((nodeURL == null) ? 0 : nodeURL.hashCode());
		result = prime * result + ((queryActionStates == null) ? 0 : queryActionStates.hashCode());
		result = prime * result + ((routingTable == null) ? 0 : routingTable.hashCode());
		result = prime * result + ((x509Data == null) ? 0 : x509Data.hashCode());
		return result;
	}

	/**
	 * Requires the exact same runtime class, so a subclass instance never equals this one; a null
	 * field matches only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DiscoveryResult other = (DiscoveryResult) obj;
		if (nodeConfig == null) {
			if (other.nodeConfig != null)
				return false;
		} else if (!nodeConfig.equals(other.nodeConfig))
			return false;
		if (nodeURL == null) {
			if (other.nodeURL != null)
				return false;
		} else if (!nodeURL.equals(other.nodeURL))
			return false;
		if (queryActionStates == null) {
			if (other.queryActionStates != null)
				return false;
		} else if (!queryActionStates.equals(other.queryActionStates))
			return false;
		if (routingTable == null) {
			if (other.routingTable != null)
				return false;
		} else if (!routingTable.equals(other.routingTable))
			return false;
		if (x509Data == null) {
			if (other.x509Data != null)
				return false;
		} else if (!x509Data.equals(other.x509Data))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "DiscoveryResult [nodeID=" + nodeID + ", nodeURL=" + nodeURL
				+ ", nodeConfig=" + nodeConfig + ", routingTable=" + routingTable
				+ ", x509Data=" + x509Data + ", queryActionStates="
				+ queryActionStates + "]";
	}
	
}
