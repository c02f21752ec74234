/*
 * NetworkTime turns a GregorianCalendar into the XMLGregorianCalendar form that XML messages
 * carry.
 */
package org.jalvivik.tools;

import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Times as the network's messages carry them.
 */
public final class NetworkTime {

	private NetworkTime() { }

	public static final XMLGregorianCalendar makeXMLGregorianCalendar(final GregorianCalendar calendar) {
		try {
			return DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException ex) {
			// A missing DatatypeFactory is a setup problem rather than bad input, so it surfaces
			// unchecked.
			throw new IllegalStateException(ex);
		}
	}
}
