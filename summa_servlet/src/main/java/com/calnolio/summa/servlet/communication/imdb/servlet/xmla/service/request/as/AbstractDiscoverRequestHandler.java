/*
 * Builds the XSD schema for a discover rowset from the column list each subclass supplies through
 * getColumns. getSchemaElement is final, so every subclass shares the same schema layout and only
 * describes its columns. Each Column becomes one element inside a sequence, and that sequence is
 * wrapped in a complexType named row.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.XSDElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.DiscoverRequestHandler;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.XMLAEntity;

import java.util.List;

public abstract class AbstractDiscoverRequestHandler extends DiscoverRequestHandler {

    /**
     * Returns the rowset columns in output order; it is read once per getSchemaElement call, and
     * the list order becomes the element order in the schema sequence.
     */
    protected abstract List<Column> getColumns();

    @Override
    protected final XSDElement getSchemaElement() {

        XSDElement schema = new XSDElement("schema");
        schema.addRowsetSchemaAttributes();

        XSDElement root = XMLAEntity.getRootElement();
        XSDElement sequence = new XSDElement("sequence");

        // Tracks whether any column uses the bare type name uuid rather than an xsd-prefixed type;
        // one match is enough, and the flag never goes back to false.
        boolean containsUuidType = false;
        for (Column column : getColumns()) {
            XSDElement columnChild = new XSDElement(column.getName(), column.getType(), column.isOptional());
            // An unbounded column may repeat inside one row, as ProviderType does in
            // DISCOVER_DATASOURCES.
            if (column.isMaxOccursUnbounded()) {
                columnChild.addMaxOccurs("unbounded");
            }
            sequence.addChild(columnChild);

            containsUuidType = containsUuidType || "uuid".equals(column.getType());
        }

        XSDElement complexType = new XSDElement("complexType");
        complexType.addName("row", false);
        complexType.addChild(sequence);

        // The schema children end up in this order: root element, then the optional uuid
        // definition, then the row complexType.
        schema.addChild(root);
        // columns of type uuid need the uuid type definition in the schema
        if (containsUuidType) {
            schema.addChild(XMLAEntity.getUUIDDefinition());
        }
        schema.addChild(complexType);

        return schema;
    }

    /**
     * Immutable description of one rowset column: its element name, its schema type text, whether
     * it may be absent and whether it may repeat.
     */
    protected static class Column {

        private final String name;
        private final String type;
        private final boolean optional;
        private final boolean maxOccursUnbounded;

        public Column(String name, String type, boolean optional, boolean maxOccursUnbounded) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.maxOccursUnbounded = maxOccursUnbounded;
        }

        /**
         * The shorter constructors set each omitted flag to false, so Column(name, type) is
         * neither optional nor unbounded.
         */
        public Column(String name, String type, boolean optional) {
            this(name, type, optional, false);
        }

        public Column(String name, String type) {
            this(name, type, false, false);
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public boolean isOptional() {
            return optional;
        }

        public boolean isMaxOccursUnbounded() {
            return maxOccursUnbounded;
        }
    }
}
