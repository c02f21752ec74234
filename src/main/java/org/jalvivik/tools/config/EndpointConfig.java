/*
 * EndpointConfig is one endpoint address as written in the routing table settings; RoutingTable
 * parses each address into a URL. Equality and hash depend on the address string alone.
 */
package org.jalvivik.tools.config;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * The address of another node.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public final class EndpointConfig {

	private String address;

	private EndpointConfig() { }

	public EndpointConfig(final String address) {
		this.address = address;
	}

	public final String getAddress() {
		return address;
	}

	@Override
	public int hashCode() {
		// A null address hashes to 0, which agrees with equals treating two null addresses as
		// equal.
		return address == null ? 0 : address.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj instanceof EndpointConfig && Objects.equals(address, ((EndpointConfig) obj).address);
	}

	@Override
	public String toString() {
		return "EndpointConfig [address=" + address + "]";
	}
}
