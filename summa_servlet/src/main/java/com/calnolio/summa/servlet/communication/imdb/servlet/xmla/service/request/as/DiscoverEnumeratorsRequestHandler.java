/*
 * Answers DISCOVER_ENUMERATORS from a hard-coded table of four enumerations: Access,
 * AuthenticationMode, ProviderType and TREE_OP. doFillData emits rows for all four, or only for
 * the one named when the request restricts EnumName. addEnumValues holds the table, and
 * createEnumRow turns each entry into a row whose children follow the column order of getColumns.
 * The cache is never consulted.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;

import java.util.Arrays;
import java.util.List;

import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

public class DiscoverEnumeratorsRequestHandler extends AbstractDiscoverRequestHandler {

    /**
     * Column and element names shared by getRestrictions, getColumns and createEnumRow.
     */
    private static final String enumName = "EnumName";
    private static final String enumDescription = "EnumDescription";
    private static final String enumType = "EnumType";
    private static final String elementName = "ElementName";
    private static final String elementDescription = "ElementDescription";
    private static final String elementValue = "ElementValue";

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_ENUMERATORS";
    }

    @Override
    public String getUUID() {
        return "55A9E78B-ACCB-45B4-95A6-94C5065617A7";
    }

    @Override
    public String getDescription() {
        return "Returns the names, values, and other information of all supported RequestTypes enumeration values, and any additional provider-specific enumeration values.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // EnumName is the only declared restriction, and it is the single key that doFillData
        // checks.
        return Arrays.asList(new Restriction(enumName, "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {

        // Only ElementDescription is optional; createEnumRow writes the other five columns in
        // every row.
        return Arrays.asList(
                new Column(enumName, "xsd:string"),
                new Column(enumDescription, "xsd:string"),
                new Column(enumType, "xsd:string"),
                new Column(elementName, "xsd:string"),
                new Column(elementDescription, "xsd:string", true),
                new Column(elementValue, "xsd:string")
        );
    }

    @Override
    protected void doFillData(LNElement data, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String restrictions) throws LNXMLAException {

        // Without an EnumName restriction every known enumeration is emitted in this order; the
        // early return keeps the restricted path below from also running.
        if (!request.getRestrictions().containsKey(enumName)) {
            addEnumValues(data, "Access");
            addEnumValues(data, "AuthenticationMode");
            addEnumValues(data, "ProviderType");
            addEnumValues(data, "TREE_OP");
            return;
        }

        // An unknown name such as Foo matches no branch in addEnumValues, so the result is simply
        // empty rather than an error.
        addEnumValues(data, (String) request.getRestrictions().get(enumName));
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }

    /**
     * Appends one row per element of the named enumeration; names are compared case-sensitively
     * with equals, so access matches nothing.
     */
    private static void addEnumValues(LNElement resultData, String enumName) {

        // Access entries pass null as the element description, so their rows omit
        // ElementDescription.
        if (enumName.equals("Access")) {
            resultData.addChild(createEnumRow("Access", "The read/write behavior of a property", "string", "Read", null, "1"));
            resultData.addChild(createEnumRow("Access", "The read/write behavior of a property", "string", "Write", null, "2"));
            resultData.addChild(createEnumRow("Access", "The read/write behavior of a property", "string", "ReadWrite", null, "3"));
        } else if (enumName.equals("AuthenticationMode")) {
            resultData.addChild(createEnumRow("AuthenticationMode", "Specification of what type of security mode the data source uses.", "string", "Unauthenticated", "No user ID or password needs to be sent.", "0"));
            resultData.addChild(createEnumRow("AuthenticationMode", "Specification of what type of security mode the data source uses.", "string", "Authenticated", "User ID and Password must be included in the information required for the connection.", "1"));
            resultData.addChild(createEnumRow("AuthenticationMode", "Specification of what type of security mode the data source uses.", "string", "Integrated", "The data source uses the underlying security to determine authorization, such as Integrated Security provided by Microsoft Internet Information Services (IIS).", "2"));
        } else if (enumName.equals("ProviderType")) {
            resultData.addChild(createEnumRow("ProviderType", "The types of data supported by the provider.", "string", "MDP", "multidimensional data provider", "1"));
            resultData.addChild(createEnumRow("ProviderType", "The types of data supported by the provider.", "string", "DMP", "data mining provider. A DMP provider implements the OLE DB for Data Mining specification.", "2"));
        } else if (enumName.equals("TREE_OP")) {
            // TREE_OP values are single bits (1, 2, 4, 8, 16, 32) and can be combined as a bitmap;
            // for example, children plus parent gives 1 + 4 = 5.
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_CHILDREN", "Returns only the immediate children", "1"));
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_SIBLINGS", "Returns members on the same level", "2"));
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_PARENT", "Returns only the immediate parent", "4"));
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_SELF", "Returns the immediate member in the list of returned rows", "8"));
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_DESCENDANTS", "Returns all descendants", "16"));
            resultData.addChild(createEnumRow("TREE_OP", "Bitmap which controls which relatives of a member are returned", "string", "MDTREEOP_ANCESTORS", "Returns all ancestors", "32"));
        }
    }

    private static LNElement createEnumRow(String enumName, String enumDescription, String enumType, String elementName, String elementDescription, String elementValue) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);

        // The parameters shadow the static name fields, so the class-qualified field gives each
        // element name and the parameter gives its text.
        row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.enumName, enumName));
        row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.enumDescription, enumDescription));
        row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.enumType, enumType));
        row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.elementName, elementName));

        // A null ElementDescription is left out entirely instead of being written empty; the
        // optional flag in getColumns allows this.
        if (elementDescription != null) {
            row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.elementDescription, elementDescription));
        }

        row.addChild(new XMLASchemaRowElement(DiscoverEnumeratorsRequestHandler.elementValue, elementValue));

        return row;
    }
}
