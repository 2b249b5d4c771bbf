/*
 * Persistent contract for objects that render themselves as a named XML element.
 */
package com.calnolio.adam.database.model.sales;

import ln.imdb.Persistent;
import ln.xml.LNElement;

@Persistent public interface MemoProperties {

	public abstract LNElement getXMLElement(String elementName);
}
