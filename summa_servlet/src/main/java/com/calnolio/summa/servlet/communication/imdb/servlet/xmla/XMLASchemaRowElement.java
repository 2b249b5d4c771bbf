package com.calnolio.summa.servlet.communication.imdb.servlet.xmla;

import com.calnolio.lisa.olap.xmla.XMLAConstants;

import ln.xml.LNElement;

/**
 * Row element placed in the XMLA rowset namespace rather than the general XMLA namespace.
 */
public class XMLASchemaRowElement extends LNElement {

    /**
     * Create a XMLA schema row element with the given name and text
     *
     * @param name the name
     * @param text the text
     */
    public XMLASchemaRowElement(String name, String text) {
        super(name, XMLAConstants.XMLA_ROWSET_NAMESPACE);
        // A null text leaves the element without text content.
        if (text != null) {
            setText(text);
        }
    }

}
