package com.calnolio.summa.database.etl.fsa.legacy;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.connections.ConnectionElement;
import com.calnolio.common.dom.script.elements.connections.ConnectionFolderElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_util.Util;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Helper class that allows to extract and access all connection names from a DOMForest {@link LNElement}
 * This filter allows a single string-based containment check.
 */
class ConnectionNameFilter {
    /**
     * Filled once by the constructor, so later changes to the forest are not seen. Duplicate names
     * collapse, and lookups are exact String matches.
     */
    private final Set<String> names = new HashSet<String>();

    /**
     * Constructor that takes the element and collects the connection names
     *
     * @param exportHandler the import/export handler to create a ConnectionElement from LNElement
     * @param domForest     the element
     */
    ConnectionNameFilter(final DOMImportExportHandler exportHandler, final LNElement domForest) {

        // the connections are located below the second child of the DOMForest element
        final LNElement connectionsParent = (LNElement) domForest.getChildren().get(1);

        // The element is cast and read from index 1, so a forest with fewer than two children
        // fails here.
        collectConnectionNames(exportHandler, connectionsParent);
    }

    /**
     * @param name the connection's name to look for
     * @return true if the connection with the name is available
     */
    boolean containsName(final String name) {
        return names.contains(name);
    }

    /**
     * Covers assigning the child list to List<LNElement>.
     */
    @SuppressWarnings({"unchecked"})
    private void collectConnectionNames(final DOMImportExportHandler exportHandler, final LNElement container) {

        // the connections and connection folders are stored as 'DOMNode' children
        final List<LNElement> children = container.getChildren("DOMNode");
        for (final LNElement child : children) {
            final String type = XMLUtil.getString(child, "classname");

            // Folders are recognised by their classname attribute and walked recursively without
            // being instantiated. All other nodes are built through the handler, and only
            // ConnectionElement instances are kept.
            if (Util.equals(type, ConnectionFolderElement.class.getName())) {
                collectConnectionNames(exportHandler, child);
            } else {
                final AbstractDOMNode element = exportHandler.createElement(child);
                if (element instanceof ConnectionElement) {
                    final ConnectionElement connectionElement = (ConnectionElement) element;
                    // The "de" element name is stored, so containsName must be given that form of
                    // the name.
                    names.add(connectionElement.getElementName("de", null));
                }
            }
        }
    }
}
