package org.jalvivik.node.actions.discovery;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Query criteria for discovery.  Discovery doesn't use any query criteria, so
 * this class is empty.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiscoveryCriteria")
@XmlRootElement
public final class DiscoveryCriteria {
	
	/**
	 * The singleton instance of this class.
	 */
	public static final DiscoveryCriteria Instance = new DiscoveryCriteria();
	
	/**
	 * Privatize the default constructor.
	 */
	private DiscoveryCriteria() { }
	
}
