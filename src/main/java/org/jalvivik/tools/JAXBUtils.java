/*
 * JAXBUtils turns objects into XML strings and XML strings back into objects, building a new
 * JAXBContext on each call. Marshalling binds the context to the object's runtime class, and
 * unmarshal returns a plain Object that callers cast.
 */
package org.jalvivik.tools;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Marshals JAXB-bound objects to and from XML strings.
 */
public final class JAXBUtils {

	private JAXBUtils() { }

	public static final String marshalToString(final Object o) throws JAXBException {
		StringWriter writer = new StringWriter();
		JAXBContext.newInstance(o.getClass()).createMarshaller().marshal(o, writer);
		return writer.toString();
	}

	public static final Object unmarshal(final String xml, final Class<?> type) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new StringReader(xml));
	}
}
