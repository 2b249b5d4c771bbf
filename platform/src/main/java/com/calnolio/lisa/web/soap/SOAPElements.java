/*
 * Turns a list of XML elements into an array of the requested type by calling that type's public
 * one-argument LNElement constructor on each element in order, so entry i is built from element i.
 */
package com.calnolio.lisa.web.soap;

import com.calnolio.lisa.web.xmla.LNXMLAFatalException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import ln.xml.LNElement;

/**
 * Builds typed SOAP elements from XML elements through their constructor taking the element.
 */
final class SOAPElements {

	private SOAPElements() {
	}

	@SuppressWarnings("unchecked")
	static <T> T[] create(Class<T> type, List<LNElement> elements) throws SOAPException, LNXMLAFatalException {
		T[] result = (T[]) Array.newInstance(type, elements.size());
		Constructor<T> constructor;
		try {
			// getConstructor finds only public constructors, so a type without a public LNElement
			// constructor fails here before any element is built.
			constructor = type.getConstructor(LNElement.class);
		} catch (NoSuchMethodException e) {
			throw new SOAPException(type.getName() + " can't be built from a SOAP element", e);
		}
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = constructor.newInstance(elements.get(i));
			} catch (InvocationTargetException e) {
				// An exception thrown by the constructor arrives wrapped: a SOAPException is
				// rethrown unchanged, and anything else becomes a fatal XMLA error with severity
				// 3.
				Throwable cause = e.getCause();
				if (cause instanceof SOAPException) {
					throw (SOAPException) cause;
				}
				throw new LNXMLAFatalException(cause, (byte) 3);
			} catch (InstantiationException | IllegalAccessException e) {
				throw new SOAPException(e);
			}
		}
		return result;
	}
}
