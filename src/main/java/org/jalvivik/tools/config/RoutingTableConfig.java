/*
 * RoutingTableConfig holds the node's child endpoints as read from the routing table XML, one
 * child element per entry. RoutingTable turns these into URLs, and its toRoutingTableConfig builds
 * one back. Equality follows the list, so both the order and each address matter.
 */
package org.jalvivik.tools.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The node's child endpoints, as written in its settings.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public final class RoutingTableConfig {

	@XmlElement(name = "child")
	private List<EndpointConfig> children = new ArrayList<EndpointConfig>();

	private RoutingTableConfig() { }

	public RoutingTableConfig(final List<EndpointConfig> children) {
		this.children = children;
	}

	public final List<EndpointConfig> getChildren() {
		return children;
	}

	@Override
	public int hashCode() {
		// The hash follows the list, matching equals, so two configs with the same children in the
		// same order hash alike.
		return children.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof RoutingTableConfig && children.equals(((RoutingTableConfig) obj).children);
	}

	@Override
	public String toString() {
		return "RoutingTableConfig [children=" + children + "]";
	}
}
