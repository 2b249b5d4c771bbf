/*
 * Builds the rows of the MDSCHEMA_PROPERTIES discover rowset and appends them straight to the
 * given parent element. doFillData picks the row kinds from the PROPERTY_TYPE restriction. When it
 * is absent, both kinds are emitted; "2" gives only the ten fixed cell-value rows; "1" gives only
 * rows derived from dimension attributes; any other value gives an empty rowset. Attribute rows
 * come either from the single cube named by CUBE_NAME or from every cube of the catalog. Each
 * hierarchy then yields one row per dimension attribute and level pair.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAFatalException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.XMLAService;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.cube.XMLACube;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLAHierarchy;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.structure.dimension.XMLALevel;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.modeling.cube.Cube;
import ln.modeling.cube.DimensionAttribute;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class MDSchemaPropertiesRequestHandler extends AbstractDiscoverRequestHandler {

    @Override
    public String getSchemaRowsetName() {
        return "MDSCHEMA_PROPERTIES";
    }

    @Override
    public String getUUID() {
        return "C8B522DD-5CF3-11CE-ADE5-00AA0044773D";
    }

    @Override
    public String getDescription() {
        return "Describes the properties of members within in a database.";
    }

    /**
     * Declares the restrictions a client may send for this rowset. doFillData itself reads only
     * PROPERTY_TYPE, CUBE_NAME, DIMENSION_UNIQUE_NAME and HIERARCHY_UNIQUE_NAME.
     */
    @Override
    public List<Restriction> getRestrictions() {
        return Arrays.asList(new Restriction("CATALOG_NAME", "xsd:string"),
                             new Restriction("SCHEMA_NAME", "xsd:string"),
                             new Restriction("CUBE_NAME", "xsd:string"),
                             new Restriction("DIMENSION_UNIQUE_NAME", "xsd:string"),
                             new Restriction("HIERARCHY_UNIQUE_NAME", "xsd:string"),
                             new Restriction("LEVEL_UNIQUE_NAME", "xsd:string"),
                             new Restriction("MEMBER_UNIQUE_NAME", "xsd:string"),
                             new Restriction("PROPERTY_NAME", "xsd:string"),
                             new Restriction("PROPERTY_TYPE", "xsd:short"),
                             new Restriction("PROPERTY_CONTENT_TYPE", "xsd:short"),
                             new Restriction("PROPERTY_ORIGIN", "xsd:unsignedShort"),
                             new Restriction("CUBE_SOURCE", "xsd:unsignedShort"),
                             new Restriction("PROPERTY_VISIBILITY", "xsd:unsignedShort"));
    }

    /**
     * Declares the full column schema of the rowset. The rows built below fill only a subset of
     * these columns, in this same order; for example, SCHEMA_NAME and CHARACTER_OCTET_LENGTH are
     * never written.
     */
    @Override
    public List<Column> getColumns() {
        return Arrays.asList(new Column("CATALOG_NAME", "xsd:string", true),
                             new Column("SCHEMA_NAME", "xsd:string", true),
                             new Column("CUBE_NAME", "xsd:string", true),
                             new Column("DIMENSION_UNIQUE_NAME", "xsd:string", true),
                             new Column("HIERARCHY_UNIQUE_NAME", "xsd:string", true),
                             new Column("LEVEL_UNIQUE_NAME", "xsd:string", true),
                             new Column("MEMBER_UNIQUE_NAME", "xsd:string", true),
                             new Column("PROPERTY_TYPE", "xsd:short", true),
                             new Column("PROPERTY_NAME", "xsd:string", true),
                             new Column("PROPERTY_CAPTION", "xsd:string", true),
                             new Column("DATA_TYPE", "xsd:unsignedShort", true),
                             new Column("CHARACTER_MAXIMUM_LENGTH", "xsd:unsignedInt", true),
                             new Column("CHARACTER_OCTET_LENGTH", "xsd:unsignedInt", true),
                             new Column("NUMERIC_PRECISION", "xsd:unsignedShort", true),
                             new Column("NUMERIC_SCALE", "xsd:short", true),
                             new Column("DESCRIPTION", "xsd:string", true),
                             new Column("PROPERTY_CONTENT_TYPE", "xsd:short", true),
                             new Column("SQL_COLUMN_NAME", "xsd:string", true),
                             new Column("LANGUAGE", "xsd:unsignedShort", true),
                             new Column("PROPERTY_ORIGIN", "xsd:unsignedShort", true),
                             new Column("PROPERTY_ATTRIBUTE_HIERARCHY_NAME", "xsd:string", true),
                             new Column("PROPERTY_CARDINALITY", "xsd:string", true),
                             new Column("MIME_TYPE", "xsd:string", true),
                             new Column("PROPERTY_IS_VISIBLE", "xsd:boolean", true)
        );
    }

    @Override
    protected void doFillData(LNElement parent, XMLADiscoverRequest frq, LNOLAPCache olapCache, @Nullable String catalogName) throws LNXMLAException {
        Map<String, String> restrictions = frq.getRestrictions();

        // A missing key means no filter, so both the value-property rows and the attribute rows
        // are returned, value rows first.
        boolean noTypeSet = !restrictions.containsKey("PROPERTY_TYPE");
        if (noTypeSet) {
            addValueProperties(parent);
            addAttributeRows(olapCache, parent, restrictions,catalogName);
            return;
        }

        // PROPERTY_TYPE is compared as an exact string, so only the literal texts "2" and "1"
        // select a branch.
        boolean setToTwo = restrictions.get("PROPERTY_TYPE").equals("2");
        if (setToTwo) {
            addValueProperties(parent);
            return;
        }

        // Reached only when PROPERTY_TYPE is present and is not "2". If it is also not "1",
        // nothing is appended and the rowset stays empty.
        boolean setToOne = restrictions.get("PROPERTY_TYPE").equals("1");
        if (setToOne) {
            addAttributeRows(olapCache, parent, restrictions,catalogName);
        }

    }

    /**
     * Resolves which cubes and hierarchies to report. A CUBE_NAME restriction narrows the rows to
     * that cube, optionally to one hierarchy; otherwise every cube in the catalog is walked.
     */
    private static void addAttributeRows(LNOLAPCache olapCache, LNElement parent, Map<String, String> restrictions, String catalogName) throws LNXMLAException {
        String cubeRestriction = restrictions.get("CUBE_NAME");
        if (cubeRestriction != null) {
            XMLACube cube = XMLAService.getCube(cubeRestriction, catalogName, olapCache);
            String hierarchyRestriction = null;
            // DIMENSION_UNIQUE_NAME takes precedence when both names are sent. Whichever value
            // wins is looked up with cube.getHierarchy, so a dimension name is treated as a
            // hierarchy name here.
            if (restrictions.containsKey("DIMENSION_UNIQUE_NAME")) {
                hierarchyRestriction = restrictions.get("DIMENSION_UNIQUE_NAME");
            } else if (restrictions.containsKey("HIERARCHY_UNIQUE_NAME")) {
                hierarchyRestriction = restrictions.get("HIERARCHY_UNIQUE_NAME");
            }
            if (hierarchyRestriction == null) {
                for (XMLAHierarchy hierarchy : cube.getHierarchies()) {
                    addAttributeRows(hierarchy, parent, cube,catalogName);
                }
            } else {
                XMLAHierarchy hierarchy = cube.getHierarchy(hierarchyRestriction);
                addAttributeRows(hierarchy, parent, cube,catalogName);
            }
        } else {
            // The catalog's cube list is cast through a raw List to List<Cube>. Each cube is
            // wrapped in a fresh XMLACube so its hierarchies can be read the same way as in the
            // CUBE_NAME branch.
            for (Cube cube : (List<Cube>) (List) olapCache.getCatalog(catalogName).getCubes()) {
                XMLACube xmlaCube = new XMLACube(cube);
                for (XMLAHierarchy hierarchy : xmlaCube.getHierarchies()) {
                    addAttributeRows(hierarchy, parent, xmlaCube,catalogName);
                }
            }
        }
    }

    /**
     * Emits the cross product of the hierarchy's dimension attributes and the hierarchy's levels.
     * For example, 3 attributes and 4 levels give 12 rows. Because the attributes come from the
     * dimension, a dimension with several hierarchies repeats the same attributes once per
     * hierarchy.
     */
    private static void addAttributeRows(XMLAHierarchy hierarchy, LNElement parent, XMLACube cube, String catalogName) throws LNXMLAFatalException {
        Iterator attributeIterator = hierarchy.getDimension().getAttributes().iterator();
        while (attributeIterator.hasNext()) {
            // The iterator is raw, so each element is cast to DimensionAttribute.
            DimensionAttribute attribute = (DimensionAttribute) attributeIterator.next();
            for (XMLALevel level : hierarchy.getAllLevels()) {
                LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
                row.addChild(new XMLASchemaRowElement("CATALOG_NAME", catalogName));
                // CUBE_NAME is filled from the cube's ID, not from a display name.
                row.addChild(new XMLASchemaRowElement("CUBE_NAME", cube.getID().stringValue()));
                row.addChild(new XMLASchemaRowElement("DIMENSION_UNIQUE_NAME", hierarchy.getDimension().getUniqueName()));
                row.addChild(new XMLASchemaRowElement("HIERARCHY_UNIQUE_NAME", hierarchy.getUniqueName()));
                row.addChild(new XMLASchemaRowElement("LEVEL_UNIQUE_NAME", level.getUniqueName()));
                // The literal text "NULL" is written here, whereas DESCRIPTION below receives a
                // Java null.
                row.addChild(new XMLASchemaRowElement("MEMBER_UNIQUE_NAME", "NULL"));
                row.addChild(new XMLASchemaRowElement("PROPERTY_TYPE", "1"));
                row.addChild(new XMLASchemaRowElement("PROPERTY_NAME", attribute.getKey()));
                // The caption goes through the display-format context, while PROPERTY_NAME keeps
                // the raw attribute key.
                row.addChild(new XMLASchemaRowElement("PROPERTY_CAPTION", DisplayDataFormatContextManager.toDisplayString(attribute.getName())));
                // Every attribute row carries the same fixed DATA_TYPE code, whatever the
                // attribute holds.
                row.addChild(new XMLASchemaRowElement("DATA_TYPE", Integer.toString(130)));
                row.addChild(new XMLASchemaRowElement("CHARACTER_MAXIMUM_LENGTH", "0"));
                row.addChild(new XMLASchemaRowElement("DESCRIPTION", null));
                row.addChild(new XMLASchemaRowElement("PROPERTY_CONTENT_TYPE", "0"));
                row.addChild(new XMLASchemaRowElement("PROPERTY_ORIGIN", "1"));
                // The attribute hierarchy name is the enclosing hierarchy's name, so every
                // attribute row from one hierarchy shares it.
                row.addChild(new XMLASchemaRowElement("PROPERTY_ATTRIBUTE_HIERARCHY_NAME",
                        hierarchy.getName()));
                row.addChild(new XMLASchemaRowElement("PROPERTY_CARDINALITY", "ONE"));
                row.addChild(new XMLASchemaRowElement("PROPERTY_IS_VISIBLE", "false"));
                // Each row is appended in iteration order: attributes in the outer loop, levels in
                // the inner loop.
                parent.addChild(row);
            }
        }
    }

    /**
     * Appends ten fixed PROPERTY_TYPE 2 rows that do not depend on the catalog, cube or cache.
     * Their order here is the order in the response.
     */
    private static void addValueProperties(LNElement parent) {
        parent.addChild(createValueProperty("VALUE", 12));
        parent.addChild(createValueProperty("FORMAT_STRING", 130));
        parent.addChild(createValueProperty("BACK_COLOR", 19));
        parent.addChild(createValueProperty("FORE_COLOR", 19));
        parent.addChild(createValueProperty("FONT_NAME", 130));
        parent.addChild(createValueProperty("FONT_SIZE", 18));
        parent.addChild(createValueProperty("FONT_FLAGS", 3));
        parent.addChild(createValueProperty("LANGUAGE", 19));
        parent.addChild(createValueProperty("CELL_ORDINAL", 19));
        parent.addChild(createValueProperty("FORMATTED_VALUE", 130));
    }

    /**
     * Builds one cell-value property row with only four columns set. The caption is simply the
     * property name, and the integer type code is written as its decimal text.
     */
    private static LNElement createValueProperty(String propertyName, int dataType) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        row.addChild(new XMLASchemaRowElement("PROPERTY_TYPE", "2"));
        row.addChild(new XMLASchemaRowElement("PROPERTY_NAME", propertyName));
        row.addChild(new XMLASchemaRowElement("PROPERTY_CAPTION", propertyName));
        row.addChild(new XMLASchemaRowElement("DATA_TYPE", Integer.toString(dataType)));
        return row;
    }

}
