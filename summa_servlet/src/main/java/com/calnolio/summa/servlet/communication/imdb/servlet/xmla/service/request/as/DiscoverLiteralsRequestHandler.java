/*
 * Answers DISCOVER_LITERALS requests with one row per supported literal name. doFillData either
 * walks the full fixed list of seventeen names or passes the single LiteralName restriction
 * through. addLiteralRow maps a name to its fixed values through an equals chain, and
 * createLiteralRow writes those values as six child elements in column order. A name not covered
 * by the chain produces no row. The same name constants feed both getColumns and createLiteralRow,
 * so declared columns and row elements stay aligned.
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

/**
 * Handler for DISCOVER_LITERALS
 */
public class DiscoverLiteralsRequestHandler extends AbstractDiscoverRequestHandler {

    /**
     * These six names are used in getColumns and in createLiteralRow; renaming one changes both
     * the declared column and the element written in each row.
     */
    private static final String literalNameColumnName = "LiteralName";
    private static final String literalValueColumnName = "LiteralValue";
    private static final String literalInvalidCharsColumnName = "LiteralInvalidChars";
    private static final String literalInvalidStartingCharsColumnName = "LiteralInvalidStartingChars";
    private static final String literalMaxLengthColumnName = "LiteralMaxLength";
    private static final String literalNameEnumValueColumnName = "LiteralNameEnumValue";

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_LITERALS";
    }

    @Override
    public String getUUID() {
        return "C3EF5ECB-0A07-4665-A140-B075722DBDC2";
    }

    @Override
    public String getDescription() {
        return "Returns information about literals supported by the provider.";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // LiteralName is the only filter; doFillData checks the same key.
        return Arrays.asList(new Restriction(literalNameColumnName, "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {
        // The column order matches the order of the children that createLiteralRow adds.
        return Arrays.asList(new Column(literalNameColumnName, "xsd:string"),
                new Column(literalValueColumnName, "xsd:string"), new Column(literalInvalidCharsColumnName,
                        "xsd:string", true), new Column(literalInvalidStartingCharsColumnName, "xsd:string", true),
                new Column(literalMaxLengthColumnName, "xsd:int", true), new Column(literalNameEnumValueColumnName,
                        "xsd:int", true));
    }

    @Override
    protected void doFillData(LNElement rowsetElement, XMLADiscoverRequest request, LNOLAPCache cache,
            @Nullable String username) throws LNXMLAException {
        // With no LiteralName restriction, all seventeen names below are emitted as rows, in the
        // order of these calls.
        if (!request.getRestrictions().containsKey(literalNameColumnName)) {
            addLiteralRow(rowsetElement, "DBLITERAL_CATALOG_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_CATALOG_SEPARATOR");
            addLiteralRow(rowsetElement, "DBLITERAL_COLUMN_ALIAS");
            addLiteralRow(rowsetElement, "DBLITERAL_COLUMN_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_CORRELATION_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_CUBE_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_DIMENSION_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_HIERARCHY_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_LEVEL_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_MEMBER_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_PROCEDURE_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_PROPERTY_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_QUOTE_PREFIX");
            addLiteralRow(rowsetElement, "DBLITERAL_QUOTE_SUFFIX");
            addLiteralRow(rowsetElement, "DBLITERAL_TABLE_NAME");
            addLiteralRow(rowsetElement, "DBLITERAL_TEXT_COMMAND");
            addLiteralRow(rowsetElement, "DBLITERAL_USER_NAME");
        } else {
            // The restriction value is cast to String and handed over unchanged. addLiteralRow
            // compares it exactly and case-sensitively, so an unknown or differently cased name
            // leaves the rowset empty.
            addLiteralRow(rowsetElement, (String) request.getRestrictions().get(literalNameColumnName));
        }
    }

    @Override
    protected boolean openTransaction() {
        return false;
    }

    /**
     * Compares the name against each supported literal in turn. On the first match it appends one
     * row; with no match it appends nothing. The arguments to createLiteralRow are the name, the
     * literal value, the invalid characters, the invalid starting characters, the maximum length
     * and the name enum value.
     */
    private static void addLiteralRow(LNElement rowsetElement, String literalName) {
        if (literalName.equals("DBLITERAL_CATALOG_NAME")) {
            // For example, a catalog name has no literal value, may not contain ".", may not start
            // with a digit, and is at most 24 characters long, with enum value 2.
            rowsetElement.addChild(createLiteralRow("DBLITERAL_CATALOG_NAME", null, ".", "0123456789", 24, 2));
        } else if (literalName.equals("DBLITERAL_CATALOG_SEPARATOR")) {
            // The separator is itself a value: "." with length 1 and no invalid-character sets.
            rowsetElement.addChild(createLiteralRow("DBLITERAL_CATALOG_SEPARATOR", ".", null, null, 1, 3));
        } else if (literalName.equals("DBLITERAL_COLUMN_ALIAS")) {
            // Column aliases and correlation names exclude the quote, double-quote and bracket
            // characters instead of ".".
            rowsetElement.addChild(createLiteralRow("DBLITERAL_COLUMN_ALIAS", null, "'\"[]", "0123456789", 255, 5));
        } else if (literalName.equals("DBLITERAL_COLUMN_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_COLUMN_NAME", null, ".", "0123456789", 255, 6));
        } else if (literalName.equals("DBLITERAL_CORRELATION_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_CORRELATION_NAME", null, "'\"[]", "0123456789", 255, 7));
        } else if (literalName.equals("DBLITERAL_CUBE_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_CUBE_NAME", null, ".", "0123456789", 50, 21));
        } else if (literalName.equals("DBLITERAL_DIMENSION_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_DIMENSION_NAME", null, ".", "0123456789", 255, 22));
        } else if (literalName.equals("DBLITERAL_HIERARCHY_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_HIERARCHY_NAME", null, ".", "0123456789", 255, 23));
        } else if (literalName.equals("DBLITERAL_LEVEL_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_LEVEL_NAME", null, ".", "0123456789", 255, 24));
        } else if (literalName.equals("DBLITERAL_MEMBER_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_MEMBER_NAME", null, ".", "0123456789", 255, 25));
        } else if (literalName.equals("DBLITERAL_PROCEDURE_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_PROCEDURE_NAME", null, ".", "0123456789", 255, 14));
        } else if (literalName.equals("DBLITERAL_PROPERTY_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_PROPERTY_NAME", null, ".", "0123456789", 255, 26));
        } else if (literalName.equals("DBLITERAL_QUOTE_PREFIX")) {
            // The quote prefix and suffix are the brackets "[" and "]", each with length 1.
            rowsetElement.addChild(createLiteralRow("DBLITERAL_QUOTE_PREFIX", "[", null, null, 1, 15));
        } else if (literalName.equals("DBLITERAL_QUOTE_SUFFIX")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_QUOTE_SUFFIX", "]", null, null, 1, 28));
        } else if (literalName.equals("DBLITERAL_TABLE_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_TABLE_NAME", null, ".", "0123456789", 24, 17));
        } else if (literalName.equals("DBLITERAL_TEXT_COMMAND")) {
            // The text command and the user name pass null for the value and for both character
            // sets, and 0 as the maximum length.
            rowsetElement.addChild(createLiteralRow("DBLITERAL_TEXT_COMMAND", null, null, null, 0, 18));
        } else if (literalName.equals("DBLITERAL_USER_NAME")) {
            rowsetElement.addChild(createLiteralRow("DBLITERAL_USER_NAME", null, null, null, 0, 19));
        }
    }

    /**
     * Builds one row element in the rowset namespace with one child per column. String arguments,
     * including nulls, are passed to XMLASchemaRowElement as given. The two ints are written as
     * decimal text; for example, maxLength 255 becomes "255".
     */
    private static LNElement createLiteralRow(String literalName, String literalValue, String invalidChars,
            String invalidStartingChars, int maxLength, int nameEnumValue) {
        LNElement rowElement = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        rowElement.addChild(new XMLASchemaRowElement(literalNameColumnName, literalName));
        rowElement.addChild(new XMLASchemaRowElement(literalValueColumnName, literalValue));
        rowElement.addChild(new XMLASchemaRowElement(literalInvalidCharsColumnName, invalidChars));
        rowElement.addChild(new XMLASchemaRowElement(literalInvalidStartingCharsColumnName, invalidStartingChars));
        rowElement.addChild(new XMLASchemaRowElement(literalMaxLengthColumnName, Integer.toString(maxLength)));
        rowElement.addChild(new XMLASchemaRowElement(literalNameEnumValueColumnName, Integer.toString(nameEnumValue)));
        return rowElement;
    }

    private static LNXMLAException toXmlaException(LNXMLAException e) {
        return e;
    }
}
