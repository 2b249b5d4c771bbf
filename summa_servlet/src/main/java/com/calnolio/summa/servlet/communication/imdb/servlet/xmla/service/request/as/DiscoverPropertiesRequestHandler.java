/*
 * Answers an XMLA DISCOVER_PROPERTIES request by appending one rowset row per reported provider
 * property to the response element handed to doFillData. doFillData picks the rows: when the
 * request carries a PropertyName restriction, it tests that text against each known property name;
 * otherwise it emits a fixed default list. Each add helper passes fixed metadata to
 * newPropertyRow, which builds the row element. Only the Catalog rows read outside state: the OLAP
 * cache and the request's own Catalog property. The column-name constants tie the declared
 * columns, the restriction key and the emitted row children together.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.as;

import com.calnolio.lisa.olap.xmla.Restriction;
import com.calnolio.lisa.olap.xmla.XMLAConstants;
import com.calnolio.lisa.olap.xmla.XMLADiscoverRequest;
import com.calnolio.lisa.web.xmla.LNXMLAException;
import com.calnolio.lisa.web.xmla.LNXMLAInfoException;
import com.calnolio.summa.database.model.biintegration.caching.structure.LNOLAPCache;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.XMLASchemaRowElement;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import ln.modeling.cube.Catalog;
import ln.xml.LNElement;

import org.jetbrains.annotations.Nullable;

/**
 * Request handler for DISCOVER_PROPERTIES.
 */
public class DiscoverPropertiesRequestHandler extends AbstractDiscoverRequestHandler {
    /**
     * Column names are shared by getRestrictions, getColumns, the restriction lookup in doFillData
     * and newPropertyRow, so each name is written once and the schema, filter and row children
     * stay in step.
     */
    private static final String propertyNameColumn = "PropertyName";
    private static final String propertyDescriptionColumn = "PropertyDescription";
    private static final String propertyTypeColumn = "PropertyType";
    private static final String propertyAccessTypeColumn = "PropertyAccessType";
    private static final String isRequiredColumn = "IsRequired";
    /**
     * Name of the one optional child of a row: newPropertyRow writes it only when the helper
     * passes a non-null value.
     */
    private static final String valueColumn = "Value";

    /**
     * Reported text shared by both the ProviderVersion and DBMSVersion rows, so changing it
     * changes both answers at once.
     */
    private static final String providerVersionValue = "10.50.2500.0";

    @Override
    public String getSchemaRowsetName() {
        return "DISCOVER_PROPERTIES";
    }

    @Override
    public String getUUID() {
        // Fixed identifier returned verbatim; nothing in this class parses or builds it.
        return "4B40ADFB-8B09-4758-97BB-636E8AE97BCF";
    }

    @Override
    public String getDescription() {
        return "Returns a list of information and values about the requested properties that are " +
                "supported by the specified data source (provider).";
    }

    @Override
    public List<Restriction> getRestrictions() {
        // PropertyName is the only declared restriction, and it is the only restriction key
        // doFillData looks up.
        return Arrays.asList(new Restriction(propertyNameColumn, "xsd:string"));
    }

    @Override
    protected List<Column> getColumns() {
        // Column order matches the order in which newPropertyRow appends row children: name,
        // description, type, access, IsRequired, Value. Reordering one without the other makes the
        // rows disagree with the declared schema.
        return Arrays.asList(
                new Column(propertyNameColumn, "xsd:string"),
                new Column(propertyDescriptionColumn, "xsd:string", true),
                new Column(propertyTypeColumn, "xsd:string", true),
                new Column(propertyAccessTypeColumn, "xsd:string"),
                new Column(isRequiredColumn, "xsd:boolean", true),
                new Column(valueColumn, "xsd:string", true)
        );
    }

    /**
     * Fills the response rowset. With a PropertyName restriction, every name test runs
     * independently, so zero, one or several rows may be added. Without it, a fixed default list
     * is added in the order written. Rows are appended straight to data as each helper runs, so
     * output order follows call order. Only the Catalog helper can throw. Any rows already
     * appended by earlier calls stay on data when it does.
     */
    @Override
    protected void doFillData(LNElement data, XMLADiscoverRequest request, LNOLAPCache cache, @Nullable String tid) throws LNXMLAException {
        // filter by restriction (if given)
        if (request.getRestrictions().containsKey(propertyNameColumn)) {
            // The restriction is a single string, and each test below is a case-sensitive
            // String.contains, not an equality check. For example, "AxisFormat" passes both the
            // AxisFormat test and the later Format test, giving two rows in that order.
            // "MdpropMdxJoinCubes" first passes the Cube test, then its own test. Text that
            // contains none of the names, such as "axisformat" in lower case, adds no rows and
            // raises no error.
            String propertyName = request.getRestrictions().get(propertyNameColumn);
            if (propertyName.contains("AxisFormat")) {
                addAxisFormatProperty(data);
            }
            if (propertyName.contains("BeginRange")) {
                addBeginRangeProperty(data);
            }
            // Catalog rows depend on the cache and the request's Catalog property, not on this
            // restriction. This call can throw when a named catalog is absent.
            if (propertyName.contains("Catalog")) {
                addCatalogProperties(request, data, cache);
            }
            if (propertyName.contains("Content")) {
                addContentProperty(data);
            }
            // Also satisfied by restriction text such as "MdpropMdxJoinCubes", because "JoinCubes"
            // contains "Cube".
            if (propertyName.contains("Cube")) {
                addCubeProperty(data);
            }
            if (propertyName.contains("DataSourceInfo")) {
                addDataSourceInfoProperty(data);
            }
            if (propertyName.contains("EndRange")) {
                addEndRangeProperty(data);
            }
            // Also satisfied by "AxisFormat" and "RowFormat" restriction text, so those requests
            // get a Format row in addition to their own.
            if (propertyName.contains("Format")) {
                addFormatProperty(data);
            }
            if (propertyName.contains("LocaleIdentifier")) {
                addLocaleIdentifierProperty(data);
            }
            if (propertyName.contains("MDXSupport")) {
                addMdxSupportProperty(data);
            }
            if (propertyName.contains("Password")) {
                addPasswordProperty(data);
            }
            if (propertyName.contains("ProviderName")) {
                addProviderNameProperty(data);
            }
            // ProviderType is one of eight names whose rows appear only through this restricted
            // branch; the default list below never adds them.
            if (propertyName.contains("ProviderType")) {
                addProviderTypeProperty(data);
            }
            if (propertyName.contains("ProviderVersion")) {
                addProviderVersionProperty(data);
            }
            // ServerName is reachable only when named in the restriction text.
            if (propertyName.contains("ServerName")) {
                addServerNameProperty(data);
            }
            if (propertyName.contains("StateSupport")) {
                addStateSupportProperty(data);
            }
            if (propertyName.contains("Timeout")) {
                addTimeoutProperty(data);
            }
            if (propertyName.contains("UserName")) {
                addUserNameProperty(data);
            }
            if (propertyName.contains("VisualMode")) {
                addVisualModeProperty(data);
            }
            if (propertyName.contains("RowFormat")) {
                addRowFormatProperty(data);
            }
            if (propertyName.contains("MdpropAxes")) {
                addMdpropAxesProperty(data);
            }
            if (propertyName.contains("MdpropFlatteningSupport")) {
                addMdpropFlatteningSupportProperty(data);
            }
            if (propertyName.contains("MdpropMdxCaseSupport")) {
                addMdpropMdxCaseSupportProperty(data);
            }
            if (propertyName.contains("MdpropMdxDescFlags")) {
                addMdpropMdxDescFlagsProperty(data);
            }
            if (propertyName.contains("MdpropMdxFormulas")) {
                addMdpropMdxFormulasProperty(data);
            }
            if (propertyName.contains("MdpropMdxJoinCubes")) {
                addMdpropMdxJoinCubesProperty(data);
            }
            if (propertyName.contains("MdpropMdxMemberFunctions")) {
                addMdpropMdxMemberFunctionsProperty(data);
            }
            if (propertyName.contains("MdpropMdxNonMeasureExpressions")) {
                addMdpropMdxNonMeasureExpressionsProperty(data);
            }
            if (propertyName.contains("MdpropMdxNumericFunctions")) {
                addMdpropMdxNumericFunctionsProperty(data);
            }
            if (propertyName.contains("MdpropMdxObjQualification")) {
                addMdpropMdxObjQualificationProperty(data);
            }
            if (propertyName.contains("MdpropMdxOuterReference")) {
                addMdpropMdxOuterReferenceProperty(data);
            }
            if (propertyName.contains("MdpropMdxRangeRowset")) {
                addMdpropMdxRangeRowsetProperty(data);
            }
            if (propertyName.contains("MdpropMdxSetFunctions")) {
                addMdpropMdxSetFunctionsProperty(data);
            }
            if (propertyName.contains("MdpropMdxSlicer")) {
                addMdpropMdxSlicerProperty(data);
            }
            if (propertyName.contains("MdpropMdxStringCompop")) {
                addMdpropMdxStringCompopProperty(data);
            }
            if (propertyName.contains("MdpropMdxSubqueries")) {
                addMdpropMdxSubqueriesProperty(data);
            }
            if (propertyName.contains("MdpropNamedLevels")) {
                addMdpropNamedLevelsProperty(data);
            }
            // This and every test after it reach helpers that the unrestricted default list does
            // not call: DBMSVersion, DbpropMsmdMDXCompatibility, MdpropMdxDrillFunctions,
            // MdxMissingMemberMode, SafetyOptions and DbpropMsmdActivityID.
            if (propertyName.contains("DBMSVersion")) {
                addDbmsVersionProperty(data);
            }
            if (propertyName.contains("DbpropMsmdMDXCompatibility")) {
                addDbpropMsmdMdxCompatibilityProperty(data);
            }
            if (propertyName.contains("MdpropMdxDrillFunctions")) {
                addMdpropMdxDrillFunctionsProperty(data);
            }
            if (propertyName.contains("MdxMissingMemberMode")) {
                addMdxMissingMemberModeProperty(data);
            }
            if (propertyName.contains("SafetyOptions")) {
                addSafetyOptionsProperty(data);
            }
            if (propertyName.contains("DbpropMsmdActivityID")) {
                addDbpropMsmdActivityIdProperty(data);
            }
        } else {
            // Default list with no restriction. It emits the helpers in this order, which differs
            // from the test order above, so unfiltered output lists MdpropAxes through
            // MdpropNamedLevels before MDXSupport. It omits ProviderType, ServerName, DBMSVersion,
            // DbpropMsmdMDXCompatibility, MdpropMdxDrillFunctions, MdxMissingMemberMode,
            // SafetyOptions and DbpropMsmdActivityID.
            addAxisFormatProperty(data);
            addBeginRangeProperty(data);
            // May add several Catalog rows, one per cached catalog, or throw when the request
            // names a catalog the cache lacks. Rows from the first two calls are already on data
            // at that point.
            addCatalogProperties(request, data, cache);
            addContentProperty(data);
            addCubeProperty(data);
            addDataSourceInfoProperty(data);
            addEndRangeProperty(data);
            addFormatProperty(data);
            addLocaleIdentifierProperty(data);
            addMdpropAxesProperty(data);
            addMdpropFlatteningSupportProperty(data);
            addMdpropMdxCaseSupportProperty(data);
            addMdpropMdxDescFlagsProperty(data);
            addMdpropMdxFormulasProperty(data);
            addMdpropMdxJoinCubesProperty(data);
            addMdpropMdxMemberFunctionsProperty(data);
            addMdpropMdxNonMeasureExpressionsProperty(data);
            addMdpropMdxNumericFunctionsProperty(data);
            addMdpropMdxObjQualificationProperty(data);
            addMdpropMdxOuterReferenceProperty(data);
            addMdpropMdxRangeRowsetProperty(data);
            addMdpropMdxSetFunctionsProperty(data);
            addMdpropMdxSlicerProperty(data);
            addMdpropMdxStringCompopProperty(data);
            addMdpropMdxSubqueriesProperty(data);
            addMdpropNamedLevelsProperty(data);
            addMdxSupportProperty(data);
            addPasswordProperty(data);
            addProviderNameProperty(data);
            addProviderVersionProperty(data);
            addStateSupportProperty(data);
            addTimeoutProperty(data);
            addUserNameProperty(data);
            addVisualModeProperty(data);
            addRowFormatProperty(data);
        }
    }

    @Override
    protected boolean openTransaction() {
        // Returns false. Filling this rowset reads only the cache and fixed text, and writes only
        // to the response element.
        return false;
    }

    /**
     * Enumeration row with Write access. The value passed is the TupleFormat entry, which the
     * description marks as default.
     */
    private static void addAxisFormatProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("AxisFormat",
                "Determines the format used within an MDDataSet result set to describe the axes of the " +
                        "multidimensional dataset. This property can have the values listed in the following table.\n" +
                        "ClusterFormat: The MDDataSet axis is made up of one or more CrossProduct elements.\n" +
                        "CustomFormat: Analysis Services uses the TupleFormat format for this setting.\n" +
                        "TupleFormat: (Default) The MDDataSet axis contains one or more Tuple elements. ",
                "Enumeration", "Write", false, "TupleFormat"));
    }

    /**
     * Integer row whose value is the text "-1", matching the default stated in its description. It
     * pairs with the EndRange row.
     */
    private static void addBeginRangeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("BeginRange",
                "Contains a zero-based integer value corresponding to a CellOrdinal attribute value. " +
                        "(The CellOrdinal attribute is part of the Cell element in the CellData section of MDDataSet.)\n" +
                        "Used together with the EndRange property, the client application can use this property to " +
                        "restrict an OLAP dataset returned by a command to a specific range of cells. " +
                        "If -1 is specified, all cells up to the cell specified in the EndRange property are returned.\n" +
                        "The default value for this property is -1.",
                "Integer", "Write", false, "-1"));
    }

    /**
     * Builds the Catalog rows. If the request sets no Catalog property, it emits one row per
     * cached catalog, or a single placeholder row when the cache holds none. If a catalog is
     * named, it emits exactly one row for it or throws. Every row here uses the same property name
     * "Catalog", so a client can receive several rows with that one name.
     */
    private static void addCatalogProperties(XMLADiscoverRequest request, LNElement rowset, LNOLAPCache cache) throws LNXMLAInfoException {
        // Looks at request properties, not restrictions. A PropertyName restriction only decides
        // whether this method runs; the Catalog property decides which rows it emits.
        if (!request.getProperties().containsKey("Catalog")) {
            // no specific catalog requested -> add all
            Collection<Catalog> catalogs = cache.getCatalogs();
            // With no cached catalogs, one row is still emitted. Its value is an empty string, not
            // null, so the Value child is present.
            if (catalogs.isEmpty()) {
                rowset.addChild(newPropertyRow("Catalog",
                        "When establishing a session with the Server to send an XMLA command, this property is equivalent to the OLE DB " +
                                "property, DBPROP_INIT_CATALOG.\n" +
                                "When you set this property during a session to change the current database " +
                                "for the session, this property is equivalent to the OLE DB property, DBPROP_CURRENTCATALOG.\n" +
                                "The default value for this property is an empty string.",
                        "string", "ReadWrite", false, ""));
            } else {
                // One row per catalog in the collection's iteration order, each carrying that
                // catalog's name as its value. Two cached catalogs give two Catalog rows.
                for (Catalog catalog : catalogs) {
                    rowset.addChild(newPropertyRow("Catalog",
                            "When establishing a session with the Server to send an XMLA command, this property is equivalent to the OLE DB " +
                                    "property, DBPROP_INIT_CATALOG.\n" +
                                    "When you set this property during a session to change the current database " +
                                    "for the session, this property is equivalent to the OLE DB property, DBPROP_CURRENTCATALOG.\n" +
                                    "The default value for this property is an empty string.",
                            "string", "ReadWrite", false, catalog.getNameAsString()));
                }
            }
        } else {// add requested one, if it exists
            // The named catalog is looked up in the cache. A null result means no such catalog,
            // and no row is added.
            String catalogName = request.getProperties().get("Catalog");
            Catalog catalog = cache.getCatalog(catalogName);
            if (catalog != null) {
                rowset.addChild(newPropertyRow("Catalog",
                        "When establishing a session with the Server to send an XMLA command, this property is equivalent to the OLE DB " +
                                "property, DBPROP_INIT_CATALOG.\n" +
                                "When you set this property during a session to change the current catalog " +
                                "for the session, this property is equivalent to the OLE DB property, DBPROP_CURRENTCATALOG.\n" +
                                "The default value for this property is an empty string.",
                        "string", "ReadWrite", false, catalog.getNameAsString()));
            } else {
                // The exception message embeds the requested name, and the numeric arguments are
                // passed as fixed literals. It propagates out of doFillData, which declares the
                // XMLA exception type.
                throw new LNXMLAInfoException("catalog '" + catalogName + "' not found!",
                        (byte) 4, "0xE000000D");
            }
        }
    }

    /**
     * EnumString row; the value passed is the SchemaData entry, which its description calls the
     * default.
     */
    private static void addContentProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("Content",
                "Determines the type of data that is returned from the Discover and Execute methods." +
                        " This property can have the values listed in the following table.\n" +
                        "None: Allows the structure of the command to be verified, but not run.\n" +
                        "Schema: Returns the XML schema that relates to the requested command. " +
                        "The XML schema indicates columns and other information.\n" +
                        "Data: Returns only the data that was requested.\n" +
                        "SchemaData: (Default) Returns the schema information and the data. ",
                "EnumString", "Write", false, "SchemaData"));
    }

    /**
     * Passes a null value, so this row has no Value child at all rather than an empty one.
     */
    private static void addCubeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("Cube",
                "Contains the name of the cube that sets the context for the command. " +
                        "If the command itself contains a cube name, such as within the FROM clause of a Multidimensional Expressions (MDX) SELECT statement, " +
                        "the setting of this property is ignored.\n" +
                        "The default value for this property is an empty string.",
                "string", "ReadWrite", false, null));
    }

    /**
     * Null value again, so the row carries name, description, type, access and IsRequired only.
     */
    private static void addDataSourceInfoProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("DataSourceInfo",
                "Contains the information, such as the instance name, required to connect to the data source.\n" +
                        "Client applications should not construct the contents of the DataSourceInfo property " +
                        "to send to an instance. Instead, the client application should find the data sources " +
                        "supported by the provider by using the Discover method to retrieve the DISCOVER_DATASOURCES rowset. " +
                        "The client application then sends back the same value for the DataSourceInfo property " +
                        "that the client retrieved from the DISCOVER_DATASOURCES rowset.\n" +
                        "There is no default value for this property.",
                "string", "ReadWrite", false, null));
    }

    private static void addEndRangeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("EndRange",
                "Specifies a zero-based integer value corresponding to a CellOrdinal attribute value. " +
                        "(The CellOrdinal attribute is part of the Cell element in the CellData section of MDDataSet).\n" +
                        "Used together with the BeginRange property, the client application can use this property " +
                        "to restrict an OLAP dataset returned by a command to a specific range of cells. " +
                        "If -1 is specified, all cells from the cell specified in the BeginRange property are returned.\n" +
                        "The default value for this property is -1. ",
                "Integer", "Write", false, "-1"));
    }

    /**
     * The value passed is "Native", one of the three entries listed in its description.
     */
    private static void addFormatProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("Format",
                "Determines the type of result set that is returned from the Discover and Execute methods." +
                        " This property can have the values listed in the following table.\n" +
                        "Tabular: Returns a result set using the Rowset data type.\n" +
                        "Multidimensional: Returns a rowset using the MDDataSet data type.\n" +
                        "Native: No format is explicitly specified. The Server returns the appropriate format " +
                        "for the command. The actual result type is identified by the namespace of the result. ",
                "EnumString", "Write", false, "Native"));
    }

    /**
     * UnsignedInteger row whose value is the text "None"; the value is passed as text and never
     * converted to a number.
     */
    private static void addLocaleIdentifierProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("LocaleIdentifier",
                "Reads or sets the locale identifier (LCID) used by the Discover or Execute method. " +
                        "For the complete hexadecimal list of language identifiers, search on \"Language Identifiers\" " +
                        "in the MSDN Library at the Microsoft Web site.\n" +
                        "There is no default value for this property.",
                "UnsignedInteger", "ReadWrite", false, "None"));
    }

    /**
     * Read-only row with the single listed entry "Core" as its value.
     */
    private static void addMdxSupportProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MDXSupport",
                "Specifies an enumeration that describes the degree of MDX support.\n" +
                        "This property can have the values listed in the following table.\n" +
                        "Core: All MDX options are supported. ",
                "EnumString", "Read", false, "Core"));
    }

    /**
     * Null value, so no Value child is written for this row.
     */
    private static void addPasswordProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("Password",
                "Optional write-only String property\nThis property is no longer supported.",
                "string", "Read", false, null));
    }

    /**
     * Fixed provider name text, reported whenever this row is selected.
     */
    private static void addProviderNameProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("ProviderName",
                "The XML for Analysis Provider name.",
                "string", "Read", false, "LNFOS XMLA Provider"));
    }

    /**
     * Integer row whose value is the text "2". It appears only when the restriction text contains
     * "ProviderType".
     */
    private static void addProviderTypeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("ProviderType",
                "This property specifies the type of the server.",
                "Integer", "Read", false, "2"));
    }

    /**
     * Value comes from the shared version constant instead of a literal.
     */
    private static void addProviderVersionProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("ProviderVersion",
                "The version of the XMLA Provider",
                "string", "Read", false, providerVersionValue));
    }

    /**
     * Fixed server name text. It appears only when named in the restriction.
     */
    private static void addServerNameProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("ServerName",
                "This property is equivalent to the OLE DB property, DBPROP_SERVERNAME.\n" +
                        "The default value for this property is the name of the Analysis Services instance.",
                "string", "Read", false, "LNFOS"));
    }

    /**
     * The value passed is "Sessions", one of the two entries listed in its description.
     */
    private static void addStateSupportProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("StateSupport",
                "Specifies the degree of support for statefulness.\n" +
                        "This property can have the values listed in the following table.\n" +
                        "None: Statefulness is not supported.\n" +
                        "Sessions: Statefulness is provided through session support. ",
                "EnumString", "Read", false, "Sessions"));
    }

    /**
     * Value is the text "Undefined", passed through unchanged as the row's Value child.
     */
    private static void addTimeoutProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("Timeout",
                "A numeric time-out specifying in seconds the amount of time to wait for a request to be successful.",
                "UnsignedInteger", "ReadWrite", false, "Undefined"));
    }

    /**
     * Null value, so this row, like Password, omits the Value child.
     */
    private static void addUserNameProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("UserName",
                "Optional, read-only String property\nThis property is no longer supported.",
                "string", "Read", false, null));
    }

    /**
     * Enumeration row with the text "0", the value its description gives as default.
     */
    private static void addVisualModeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("VisualMode",
                "This property is equivalent to the OLE DB property, MDPROP_VISUALMODE.\n" +
                        "The default value for this property is zero (0), equivalent to DBPROPVAL_VISUAL_MODE_DEFAULT.",
                "Enumeration", "Write", false, "0"));
    }


    /**
     * Integer row with the text "15", the value its description gives as default.
     */
    private static void addRowFormatProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("RowFormat",
                "Gives information about formatting elements.\n" +
                        "The default value for this property is FORMAT_CONTENT_BLUE (15).",
                "Integer", "Write", false, "15"));
    }

    /**
     * Value "5" is reported for the axes count. The description sets a lower bound of 3, and this
     * value satisfies it.
     */
    private static void addMdpropAxesProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropAxes",
                "Number of axes in the dataset\n" +
                        "This is an OLE DB for OLAP property. The value of this property is the maximum number " +
                        "of axes that the provider supports in the dataset.\n" +
                        "To be compliant with OLE DB for OLAP, this value must be at least 3.",
                "Integer", "Read", false, "5"));
    }

    /**
     * This and the following Mdprop rows are all read-only Integer rows. Each passes a fixed
     * numeric literal as text, and none of them reads request or cache state.
     */
    private static void addMdpropFlatteningSupportProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropFlatteningSupport",
                "Flattening Support\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "1"));
    }

    private static void addMdpropMdxCaseSupportProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxCaseSupport",
                "Support for MDX case statements\n" +
                        "This is an OLE DB for OLAP property. " +
                        "A bitmask that specifies the support in a provider for case statements.",
                "Integer", "Read", false, "0"));
    }

    private static void addMdpropMdxDescFlagsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxDescFlags",
                "Support for various <desc flag> values in the DESCENDANTS function\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "1"));
    }

    private static void addMdpropMdxFormulasProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxFormulas",
                "Support for creation of named sets and calculated members\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "2"));
    }

    private static void addMdpropMdxJoinCubesProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxJoinCubes",
                "Support for query joining multiple cubes\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "1"));
    }

    private static void addMdpropMdxMemberFunctionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxMemberFunctions",
                "Support for various member functions\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "0"));
    }

    private static void addMdpropMdxNonMeasureExpressionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxNonMeasureExpressions",
                "The capabilities in the <numeric_value_expression>argument of set functions\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "1"));
    }

    private static void addMdpropMdxNumericFunctionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxNumericFunctions",
                "Support for various numeric functions\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "0"));
    }

    /**
     * Fixed numeric literal passed as text, like the other Mdprop rows.
     */
    private static void addMdpropMdxObjQualificationProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxObjQualification",
                "Provider's ability to qualify a cube name\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "368"));
    }

    private static void addMdpropMdxOuterReferenceProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxOuterReference",
                "Support for outer reference in an MDX statement\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "0"));
    }

    private static void addMdpropMdxRangeRowsetProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxRangeRowset",
                "Support for cell updates\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "1"));
    }

    /**
     * Fixed numeric literal passed as text; nothing here computes or combines it.
     */
    private static void addMdpropMdxSetFunctionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxSetFunctions",
                "Support for various set functions.\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "461824"));
    }

    private static void addMdpropMdxSlicerProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxSlicer",
                "The capabilities in the WHERE clause of an MDX statement\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "2"));
    }

    private static void addMdpropMdxStringCompopProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxStringCompop",
                "Support for string comparison operators other than equals and not-equals operators\n" +
                        "This is an OLE DB for OLAP property.",
                "Integer", "Read", false, "15"));
    }

    /**
     * Unlike most Mdprop rows, its description does not add the OLE DB for OLAP sentence.
     */
    private static void addMdpropMdxSubqueriesProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxSubqueries",
                "Indicates the level of support for subqueries in MDX.",
                "Integer", "Read", false, "0"));
    }

    private static void addMdpropNamedLevelsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropNamedLevels",
                "Support for named levels\nThis is an OLE DB for OLAP property.",
                "Integer", "Read", false, "3"));
    }

    /**
     * Reuses the shared version constant, so DBMSVersion and ProviderVersion always report the
     * same text.
     */
    private static void addDbmsVersionProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("DBMSVersion",
                "This property specifies the version of the server.",
                "string", "Read", false, providerVersionValue));
    }

    /**
     * ReadWrite Integer row whose value "3" matches the default named in its description.
     */
    private static void addDbpropMsmdMdxCompatibilityProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("DbpropMsmdMDXCompatibility",
                "This property specifies how placeholder members in ragged hierarchies are exposed in Discover " +
                        "and Execute requests.\n" +
                        "It also specifies how captions for role-playing dimensions are exposed.\n" +
                        "The default value is 3.",
                "Integer", "ReadWrite", false, "3"));
    }

    /**
     * The description is the property name itself, and the value is null, so the row has no Value
     * child. It is reachable only through the restriction branch.
     */
    private static void addDbpropMsmdActivityIdProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("DbpropMsmdActivityID",
                "DbpropMsmdActivityID",
                "string", "ReadWrite", false, null));
    }

    /**
     * Read-only Integer row with value "1". It is reachable only when the restriction text
     * contains "MdpropMdxDrillFunctions".
     */
    private static void addMdpropMdxDrillFunctionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdpropMdxDrillFunctions",
                "This property specifies a bitmask indicating server support for MDX functions to drill " +
                        "up and down on members and tuples.",
                "Integer", "Read", false, "1"));
    }

    /**
     * ReadWrite string row whose value "Default" matches its description.
     */
    private static void addMdxMissingMemberModeProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("MdxMissingMemberMode",
                "This property specifies how the server should handle missing members in MDX statements.\n" +
                        "The default value for this property is \"Default\".",
                "string", "ReadWrite", false, "Default"));
    }

    /**
     * ReadWrite Integer row whose value "0" matches the default stated in its description.
     */
    private static void addSafetyOptionsProperty(LNElement rowset) {
        rowset.addChild(newPropertyRow("SafetyOptions",
                "This property specifies the level of safety that the server should observe for the request. " +
                        "The default value is 0.",
                "Integer", "ReadWrite", false, "0"));
    }

    /**
     * Builds one rowset row in the XMLA rowset namespace. Its children use the shared column-name
     * constants in the same order as getColumns. Every argument except value is written
     * unconditionally, so callers must not pass a null name, description, type or access.
     */
    private static LNElement newPropertyRow(String name, String description,
                                            String type, String access,
                                            boolean required, @Nullable String value) {
        LNElement row = new LNElement("row", XMLAConstants.XMLA_ROWSET_NAMESPACE);
        row.addChild(new XMLASchemaRowElement(propertyNameColumn, name));
        row.addChild(new XMLASchemaRowElement(propertyDescriptionColumn, description));
        row.addChild(new XMLASchemaRowElement(propertyTypeColumn, type));
        row.addChild(new XMLASchemaRowElement(propertyAccessTypeColumn, access));
        // Boolean.toString yields "true" or "false". Every helper in this class passes false, so
        // IsRequired always reads "false".
        row.addChild(new XMLASchemaRowElement(isRequiredColumn, Boolean.toString(required)));
        // A null value drops the Value child entirely. For example, the Cube row ends after
        // IsRequired, while the Catalog placeholder, whose value is an empty string, still gets an
        // empty Value child.
        if (value != null) {
            row.addChild(new XMLASchemaRowElement(valueColumn, value));
        }
        return row;
    }
}
