/*
 * Holds a user's view settings as keyed values in the property store inherited from
 * UserViewConfig, with typed getters and setters that cast what the store returns. Most settings
 * go through getProperty/setProperty. The "last used" editor choices go through
 * getTransientProperty/setTransientProperty instead. getPersistentDefaults builds the starting
 * values and runs legacyUpdatePersistentProperties over them, which drops obsolete keys, renames
 * or converts older entries and fills in the report data and the three permission flags. Several
 * getters depend on that step, since they unbox or cast without a null check.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.application.viewconfig.UserViewConfig;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
import com.calnolio.lisa.applicationframe.favorites.Favorite;
import com.calnolio.lisa.applicationframe.favorites.FavoriteConfig;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.program.preferences.PreferencesViewConfigValidator;
import com.calnolio.summa.client.sections.journal.formbe.gui.formchooser.FormChooserNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.excel.ExcelReportNodesUserConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Typed accessors over string keys; each getter casts the stored Object to the type its setter
 * wrote, so a key written with another type fails with ClassCastException on read.
 */
public class ClarkUserViewConfig extends UserViewConfig {

    /**
     * Keys for selection field popup settings, read and written through
     * getTabProperties/setTabProperties or getRootNodeVisibilityProperties with any key. The
     * string value, not the constant's name, is what is stored, so changing a string stops these
     * accessors from finding values saved under the old one.
     */
    public static final String SELECTION_FIELD_POPUP_SIZE_CONSOLIDATABLES = "selectionFieldPopupSizeConsolidatables";

    public static final String SELECTION_FIELD_POPUP_SIZE_BUSINESS_UNITS = "selectionFieldPopupSizeBusinessUnits";
    public static final String SELECTION_FIELD_POPUP_SIZE_PROFIT_CENTERS = "selectionFieldPopupSizeProfitCenters";

    public static final String SELECTION_FIELD_POPUP_SIZE_VALUATION_LEVELS = "selectionFieldPopupSizeValuationLevels";

    public static final String SELECTION_FIELD_POPUP_SIZE_FINANCIAL_VIEWCUBES = "selectionFieldPopupSizeFinancialViewCubes";
    public static final String SELECTION_FIELD_POPUP_SIZE_FINANCIAL_DIMENSIONS = "selectionFieldPopupSizeFinancialDimensions";

    public static final String SELECTION_FIELD_POPUP_SIZE_TIME_LEVELS = "selectionFieldPopupSizeTimeLevels";
    public static final String SELECTION_FIELD_POPUP_SIZE_YEARS_OF_ALL_TIME_LEVELS = "selectionFieldPopupSizeYearsOfAllTimeLevels";
    public static final String SELECTION_FIELD_POPUP_SIZE_YEAR_TO_DATE = "selectionFieldPopupSizeYearToDate";

    public static final String SELECTION_FIELD_POPUP_SIZE_CHANGE_REASON = "selectionFieldPopupSizeChangeReason";
    public static final String SELECTION_FIELD_POPUP_SIZE_ACCOUNTS = "selectionFieldPopupSizeAccounts";
    public static final String SELECTION_FIELD_POPUP_SIZE_TRANSACTION_TYPES = "selectionFieldPopupSizeTransactionTypes";
    public static final String SELECTION_FIELD_POPUP_SIZE_FORM_CHOOSER = "selectionFieldPopupSizeFormChooser";

    /**
     * The constant name and its string differ; stored data is keyed by the string as written.
     */
    public static final String SELECTION_FIELD_POPUP_SIZE_CONSOLIDATION_CIRCLES = "selectionFieldPopupSizePartnerCodes";
    public static final String SELECTION_FIELD_POPUP_SIZE_CURRENCIES = "selectionFieldPopupSizeCurrencies";
    public static final String SELECTION_FIELD_POPUP_SIZE_REFERENCE_POSITION_EXCEPTION = "selectionFieldPopupSizeReferencePositionException";
    public static final String SELECTION_FIELD_POPUP_SIZE_CREDITBE_RATE_ELEMENTS = "selectionFieldPopupSizeCreditBERateElements";
    public static final String SELECTION_FIELD_POPUP_SIZE_FINANCIAL_VIEW_CONFIG = "selectionFieldPopupSizeFinancialViewConfig";
    public static final String SELECTION_FIELD_POPUP_SIZE_LEGAL_ENTITY = "selectionFieldPopupSizeLegalEntity";
    public static final String SELECTION_FIELD_POPUP_SIZE_FINANCIAL_VIEW_DIMENSION = "selectionFieldPopupSizeFinancialViewDimension";

    public static final String SELECTION_FIELD_POPUP_SIZE_ATTRIBUTE_ASSIGNMENT = "selectionFieldPopupSizeAttributeAssignment";
    public static final String SELECTION_FIELD_POPUP_SIZE_FLAGS = "selectionFieldPopupSizeFalgs";
    public static final String SELECTION_FIELD_POPUP_SIZE_BII_ELEMENTNAME = "selectionFieldPopupSizeBIIElementname";
    public static final String SELECTION_FIELD_POPUP_SIZE_CORPORATE_GROUP = "selectionFieldPopupSizeCorporateGroup";
    public static final String SELECTION_FIELD_POPUP_SIZE_SCRIPT_NODE = "selectionFieldPopupSizeScriptNode";
    public static final String SELECTION_FIELD_POPUP_SIZE_ASSIGNMENT_TABLE = "selectionFieldPopupSizeAssignmentTable";
    public static final String SELECTION_FIELD_POPUP_SIZE_DATASOURCE = "selectionFieldPopupSizeDatasource";
    public static final String SELECTION_FIELD_POPUP_SIZE_ETLPROCESS = "selectionFieldPopupSizeETLProcess";
    public static final String SELECTION_FIELD_POPUP_SIZE_DATA_TRANSFORMATION = "selectionFieldPopupSizeDataTransformation";

    public static final String SELECTION_FIELD_POPUP_SIZE_INSTANCE_DOCUMENT_COLLECTION = "selectionFieldPopupSizeInstanceDocumentCollection";
    public static final String SELECTION_FIELD_POPUP_SIZE_I_DOC_ASSIGNMENT_TABLE = "selectionFieldPopupSizeInstanceDocumentCollectionAssignmentTable";
    public static final String SELECTION_FIELD_POPUP_SIZE_PROJECT = "selectionFieldPopupSizeProject";

    /**
     * Journal Folder
     */
    public static final String SELECTION_FIELD_POPUP_SIZE_JOURNAL_FOLDER = "selectionFieldPopupSizeJournalFolder";

    /**
     * properties to store dimension component widths.
     */
    public static final String COMPONENT_WIDTH_DIMENSION_PERIOD = "componentWidthDimensionPeriod";

    /**
     * Keys for stored widths of dimension components; this class defines them but reads none of
     * them itself.
     */
    public static final String COMPONENT_WIDTH_DIMENSION_VALUATIONLEVEL = "componentWidthDimensionValuationlevel";
    public static final String COMPONENT_WIDTH_DIMENSION_TIME_LEVEL = "componentWidthDimensionTimeLevel";
    public static final String COMPONENT_WIDTH_DIMENSION_CONSOLIDATABLE = "componentWidthDimensionConsolidatable";
    public static final String COMPONENT_WIDTH_DIMENSION_DISPLAY_CURRENCY = "componentWidthDimensionDisplayCurrency";
    public static final String COMPONENT_WIDTH_DIMENSION_TRANSACTION_CURRENCY = "componentWidthDimensionTransactionCurrency";
    public static final String COMPONENT_WIDTH_DIMENSION_LEGALENTITYPARTNER = "componentWidthDimensionLegalEntityPartner";

    /**
     * Account selection field settings; ACCOUNT_SELECTION_FIELD_SHOW_ROOT backs
     * isAccountSelectionFieldShowRootNodeVisible and its setter.
     */
    public static final String ACCOUNT_SELECTION_FIELD_TAB_VISIBILITY = "accountSelectionFieldTabVisibility";
    public static final String ACCOUNT_SELECTION_FIELD_SHOW_ROOT = "accountShowRoot";

    /**
     * Keys for last used choices in the position, folder, account and calculated position editors;
     * the accessors below keep these in transient properties, not persistent ones.
     */
    public static final String LAST_USED_POSITION_SYMBOL = "lastUsedPositionSymbol";

    public static final String LAST_USED_POSITION_FORMAT = "lastUsedPositionFormat";

    public static final String LAST_USED_POSITION_ACCOUNT_TYPE = "lastUsedPositionAccountType";

    public static final String LAST_USED_POSITION_DEBIT_CREDIT_TYPE = "lastUsedPositionCreditDebitType";

    public static final String LAST_USED_POSITION_SHOW_EXPANDED_VALUES = "lastUsedPositionShowExpandedValues";

    public static final String LAST_USED_FOLDER_SYMBOL = "lastUsedFolderSymbol";

    public static final String LAST_USED_FOLDER_FORMAT = "lastUsedFolderFormat";

    public static final String LAST_USED_ACCOUNT_COLOR = "lastUsedAccountColor";

    public static final String LAST_USED_ACCOUNT_ACCOUNT_TYPE = "lastUsedAccountAccountType";

    public static final String LAST_USED_ACCOUNT_DEBIT_CREDIT_TYPE = "lastUsedAccountDebitCreditType";

    public static final String LAST_USED_CALCULATED_POSITION_SUB_TOTAL_SYMBOL = "lastUsedCalculatedPositionSumSymbol";

    public static final String LAST_USED_CALCULATED_POSITION_SUB_TOTAL_FORMAT = "lastUsedCalculatedPositionSumFormat";

    public static final String LAST_USED_CALCULATED_POSITION_FORMULA_SYMBOL = "lastUsedCalculatedPositionFormulaSymbol";

    public static final String LAST_USED_CALCULATED_POSITION_FORMULA_FORMAT = "lastUsedCalculatedPositionFormulaFormat";

    public static final String LAST_USED_CALCULATED_POSITION_PREDEFINED_SYMBOL = "lastUsedCalculatedPositionPredefinedSymbol";

    public static final String LAST_USED_CALCULATED_POSITION_PREDEFINED_FORMAT = "lastUsedCalculatedPositionPredefinedFormat";

    public static final String LAST_USED_EMPTY_POSITION_MODE = "lastUsedEmptyPositionMode";

    public static final String LAST_USED_PARTIAL_SUM = "lastUsedPartialSum";

    /**
     * Read by getLastUserFormChooserNode and written by setLastUsedFormChooserNode.
     */
    public static final String LAST_USED_FORM_CHOOSER_NODE = "lastUsedFormChooserNode";

    public static final String EXCEL_REPORT_NODES_USER_CONFIG = "excelReportNodesUserConfig";

    public static final String MY_REPORT_DATA = "myReportData";

    /**
     * Persistent flag whose getter treats an absent value as true.
     */
    public static final String CREATE_LEGAL_ENTITY_PARTNER = "CreateLegalEntityPartner";

    /**
     * Persistent map from root node OID to Month, shared by all root nodes under this one key.
     */
    public static final String CREATE_CONSOLIDATED_STATEMENT_BEGIN_MONTH_MAP = "CreateConsolidatedStatementBeginMonthMap";

    /**
     * Permission view flags; legacyUpdatePersistentProperties gives each one true when it has no
     * value, which the unboxing getters below rely on.
     */
    public static final String PERMISSION_VIEW_UNRECEIVED = "ShowUnreceivedPermissions";
    public static final String PERMISSION_VIEW_ASSIGNED = "ShowAssignedPermissions";
    public static final String PERMISSION_VIEW_INHERITED = "ShowInheritedPermissions";
    
    public static final String EXCEL_REPORT_EXPORT_DIRECTORY = "excelReportExportDirectory";

    /**
     * The validator is registered after super() so that every instance has it, including copies
     * made through newInstanceForCreateCopy.
     */
    public ClarkUserViewConfig() {
        super();
        initValidators();
    }

    /**
     * Returns null when nothing is stored under the key; otherwise it wraps the stored map in a
     * new RootNodeVisibilityProperties on each call.
     */
    public TreeSelectionField.RootNodeVisibilityProperties getRootNodeVisibilityProperties(final String propertiesKey) {
        if (getProperty(propertiesKey) == null) {
            return null;
        }
        @SuppressWarnings("unchecked") final Map<String, Object> map = (Map<String, Object>) getProperty(propertiesKey);
        return new TreeSelectionField.RootNodeVisibilityProperties(map);
    }

    /**
     * Stores only the map from getPropertiesMapToStore, so the getter rebuilds the object from
     * that map; a null argument throws NullPointerException.
     */
    public void setRootNodeVisibilityProperties(final String propertiesKey, final TreeSelectionField.RootNodeVisibilityProperties rootNodeVisibilityProperties) {
        setProperty(propertiesKey, rootNodeVisibilityProperties.getPropertiesMapToStore());
    }

    /**
     * An absent value counts as true, so a new user gets true until false is stored.
     */
    public boolean getCreateLegalEntityPartner() {
        Boolean val = (Boolean) getProperty(CREATE_LEGAL_ENTITY_PARTNER);
        return val == null || val.booleanValue();
    }

    public void setCreateLegalEntityPartner(boolean create) {
        setProperty(CREATE_LEGAL_ENTITY_PARTNER, create);
    }

    /**
     * The long is boxed to Long for the lookup; returns null when no map is stored yet or the OID
     * has no entry.
     */
    public Month getCreateConsolidatedStatementBeginMonth(long rootNodeOID) {
        Map<Long, Month> monthMap = (Map<Long, Month>) getProperty(CREATE_CONSOLIDATED_STATEMENT_BEGIN_MONTH_MAP);
        if (monthMap == null) {
            return null;
        }
        return monthMap.get(rootNodeOID);
    }

    /**
     * Reads the stored map, creating an empty HashMap on first use, adds or replaces the entry and
     * writes the whole map back, so earlier entries for other OIDs are kept; for example, OIDs 7
     * and 9 set in turn leave both in the map.
     */
    public void setCreateConsolidatedStatementBeginMonth(Long rootNodeOID, Month month) {
        Map<Long, Month> monthMap = (Map<Long, Month>) getProperty(CREATE_CONSOLIDATED_STATEMENT_BEGIN_MONTH_MAP);
        if (monthMap == null) {
            monthMap = new HashMap<>();
        }
        monthMap.put(rootNodeOID, month);
        setProperty(CREATE_CONSOLIDATED_STATEMENT_BEGIN_MONTH_MAP, monthMap);
    }

    /**
     * Casting to primitive boolean unboxes, so this throws NullPointerException if the flag has no
     * value; the true default at the end of legacyUpdatePersistentProperties supplies one.
     */
    public boolean isShowUnreceivedPermissions(){
        return (boolean) getProperty(PERMISSION_VIEW_UNRECEIVED);
    }
    public void setShowUnreceivedPermissions(boolean is){
        setProperty(PERMISSION_VIEW_UNRECEIVED, is);
    }

    public boolean isShowAssignedPermissions(){
        return (boolean) getProperty(PERMISSION_VIEW_ASSIGNED);
    }
    public void setShowAssignedPermissions(boolean is){
        setProperty(PERMISSION_VIEW_ASSIGNED, is);
    }

    public boolean isShowInheritedPermissions(){
        return (boolean) getProperty(PERMISSION_VIEW_INHERITED);
    }
    public void setShowInheritedPermissions(boolean is){
        setProperty(PERMISSION_VIEW_INHERITED, is);
    }

    /**
     * Null until a directory has been stored.
     */
    public String getExcelReportExportDirectory() {
        return (String) getProperty(EXCEL_REPORT_EXPORT_DIRECTORY);
    }

    public void setExcelReportExportDirectory(String dir) {
        setProperty(EXCEL_REPORT_EXPORT_DIRECTORY, dir);
    }

    /**
     * Same pattern as getRootNodeVisibilityProperties: null when unset, otherwise a new
     * TabPopupProperties built from the stored map.
     */
    public TreeSelectionField.TabPopupProperties getTabProperties(final String propertiesKey) {

        if (getProperty(propertiesKey) == null) {
            return null;
        }
        @SuppressWarnings("unchecked") final Map<String, Object> map = (Map<String, Object>) getProperty(propertiesKey);
        return new TreeSelectionField.TabPopupProperties(map);
    }

    public void setTabProperties(final String propertiesKey, final TreeSelectionField.TabPopupProperties tabPopupProperties) {
        setProperty(propertiesKey, tabPopupProperties.getPropertiesMapToStore());
    }

    /**
     * Transient like every last used value; null when no mode has been set.
     */
    public Byte getLastUsedEmptyPositionMode() {
        return (Byte) getTransientProperty(LAST_USED_EMPTY_POSITION_MODE);
    }

    public void setLastUsedEmptyPositionMode(final Byte emptyPositionMode) {
        setTransientProperty(LAST_USED_EMPTY_POSITION_MODE, emptyPositionMode);
    }

    /**
     * Never returns null: an unset key gives Symbol.NIL, so callers can use the result without a
     * null check.
     */
    @NotNull
    public Symbol getLastUsedSymbol(final String key) {
        Symbol symbol = (Symbol) getTransientProperty(key);
        return symbol == null ? Symbol.NIL : symbol;
    }

    /**
     * An unset value reads as false, unlike getLastUsedPositionShowExpandedValues, which defaults
     * to true.
     */
    public boolean isLastUsedPartialSum() {
        Boolean partialSum = (Boolean) getTransientProperty(LAST_USED_PARTIAL_SUM);
        return partialSum != null && partialSum;
    }

    public void setLastUsedPartialSum(boolean partialSum) {
        setTransientProperty(LAST_USED_PARTIAL_SUM, partialSum);
    }

    /**
     * Pairs with getLastUsedSymbol, with the same key passed to both.
     */
    public void setLastUsedSymbol(final String key, @NotNull final Symbol symbol) {
        setTransientProperty(key, symbol);
    }

    /**
     * Returns null when no format is stored under the key, so callers unboxing to int must check
     * first.
     */
    public Integer getLastUsedFormat(final String key) {
        return (Integer) getTransientProperty(key);
    }

    public void setLastUsedFormat(final String key, final Integer format) {
        setTransientProperty(key, format);
    }

    public void setLastUsedPositionAccountType(final AccountType type) {
        setTransientProperty(LAST_USED_POSITION_ACCOUNT_TYPE, type);
    }

    public AccountType getLastUsedPositionAccountType() {
        return (AccountType) getTransientProperty(LAST_USED_POSITION_ACCOUNT_TYPE);
    }

    public void setLastUsedPositionDebitCreditType(final DebitCreditType type) {
        setTransientProperty(LAST_USED_POSITION_DEBIT_CREDIT_TYPE, type);
    }

    public DebitCreditType getLastUsedPositionDebitCreditType() {
        return (DebitCreditType) getTransientProperty(LAST_USED_POSITION_DEBIT_CREDIT_TYPE);
    }

    public void setLastUsedPositionShowExpandedValues(final Boolean show) {
        setTransientProperty(LAST_USED_POSITION_SHOW_EXPANDED_VALUES, show);
    }

    /**
     * Reads the transient value twice: an unset value gives true, otherwise the stored Boolean is
     * returned.
     */
    public Boolean getLastUsedPositionShowExpandedValues() {
        if (((Boolean) getTransientProperty(LAST_USED_POSITION_SHOW_EXPANDED_VALUES)) == null) {
            return true;
        }
        return (Boolean) getTransientProperty(LAST_USED_POSITION_SHOW_EXPANDED_VALUES);
    }

    public void setLastUsedAccountColor(final Byte color) {
        setTransientProperty(LAST_USED_ACCOUNT_COLOR, color);
    }

    public Byte getLastUsedAccountColor() {
        return (Byte) getTransientProperty(LAST_USED_ACCOUNT_COLOR);
    }

    public void setLastUsedAccountAccountType(final AccountType type) {
        setTransientProperty(LAST_USED_ACCOUNT_ACCOUNT_TYPE, type);
    }

    public AccountType getLastUsedAccountAccountType() {
        return (AccountType) getTransientProperty(LAST_USED_ACCOUNT_ACCOUNT_TYPE);
    }

    public void setLastUsedAccountDebitCreditType(final DebitCreditType type) {
        setTransientProperty(LAST_USED_ACCOUNT_DEBIT_CREDIT_TYPE, type);
    }

    public DebitCreditType getLastUsedAccountDebitCreditType() {
        return (DebitCreditType) getTransientProperty(LAST_USED_ACCOUNT_DEBIT_CREDIT_TYPE);
    }

    /**
     * Reads LAST_USED_FORM_CHOOSER_NODE, the same key that setLastUsedFormChooserNode writes; null
     * until that setter has run.
     */
    public FormChooserNode getLastUserFormChooserNode() {
        return (FormChooserNode) getTransientProperty(LAST_USED_FORM_CHOOSER_NODE);
    }

    public void setLastUsedFormChooserNode(final FormChooserNode node) {
        setTransientProperty(LAST_USED_FORM_CHOOSER_NODE, node);
    }

    /**
     * Creates and stores an empty ExcelReportNodesUserConfig when none exists, so the result is
     * never null and the next call finds a stored value instead of making another.
     */
    public ExcelReportNodesUserConfig getExcelReportNodesUserConfig() {
        ExcelReportNodesUserConfig nodesUserConfig = (ExcelReportNodesUserConfig) getProperty(EXCEL_REPORT_NODES_USER_CONFIG);
        if (nodesUserConfig == null) {
            nodesUserConfig = new ExcelReportNodesUserConfig();
            setExcelReportNodesUserConfig(nodesUserConfig);
        }
        return nodesUserConfig;
    }

    public void setExcelReportNodesUserConfig(ExcelReportNodesUserConfig excelReportNodesUserConfig) {
        setProperty(EXCEL_REPORT_NODES_USER_CONFIG, excelReportNodesUserConfig);
    }

    /**
     * Not null-guarded here; legacyUpdatePersistentProperties puts a default MyReportData into the
     * defaults when none is present.
     */
    public MyReportData getMyReportData() {
        return (MyReportData) getProperty(MY_REPORT_DATA);
    }

    public void setMyReportData(MyReportData myReportData) {
        setProperty(MY_REPORT_DATA, myReportData);
    }

    public void setAccountSelectionFieldShowRootNodeVisible(boolean showRoot) {
        setProperty(ACCOUNT_SELECTION_FIELD_SHOW_ROOT, showRoot);
    }

    /**
     * False when the flag has never been stored.
     */
    public boolean isAccountSelectionFieldShowRootNodeVisible() {
        Boolean showRoot = (Boolean) getProperty(ACCOUNT_SELECTION_FIELD_SHOW_ROOT);
        return showRoot != null && showRoot;
    }

    /**
     * Returns a fresh ClarkUserViewConfig, so the new instance gets this subclass's accessors and,
     * through its constructor, the preferences validator.
     */
    @Override
    protected ViewConfig newInstanceForCreateCopy() {
        return new ClarkUserViewConfig();
    }

    /**
     * Adds an empty favorites config and a three-element integer list default (300, 150, 0) for
     * the attribute assignment popup to the inherited defaults, then applies the legacy update to
     * this map before returning it.
     */
    @Override
    protected Map<String, Object> getPersistentDefaults() {
        Map<String, Object> defaults = super.getPersistentDefaults();
        defaults.put("userFavorites", new FavoriteConfig(new Favorite[0]));
        List<Integer> defaultValue = new ArrayList<>(3);
        defaultValue.add(300);
        defaultValue.add(150);
        defaultValue.add(0);
        defaults.put(SELECTION_FIELD_POPUP_SIZE_ATTRIBUTE_ASSIGNMENT, defaultValue);
        legacyUpdatePersistentProperties(defaults);
        return defaults;
    }

    @Override
    protected void legacyUpdatePersistentProperties(final Map<String, Object> defaults) {
        super.legacyUpdatePersistentProperties(defaults);
        defaults.remove("defaultAccountIconID");
        defaults.remove("defaultAccountRowFormatID");
        defaults.remove("dpSectionValueColumnWidth");
        defaults.remove("valueColumnWidth");
        defaults.remove("designMode");
        defaults.remove("formChartVisible");
        defaults.remove("keyGlossaryListNodeViewConfig");
        // Moves the value to the new key and overwrites anything already there; for example,
        // "comboTreeSize" -> X becomes SELECTION_FIELD_POPUP_SIZE_CONSOLIDATABLES -> X, and
        // "comboTreeSize" is removed.
        if (defaults.get("comboTreeSize") != null) {
            defaults.put(SELECTION_FIELD_POPUP_SIZE_CONSOLIDATABLES, defaults.get("comboTreeSize"));
            defaults.remove("comboTreeSize");
        }
        if (defaults.get(MY_REPORT_DATA) == null) {
            // Builds the default from the object ID of the user that SarahAccessBridge reports, so
            // a current user must be available when defaults are built.
            defaults.put(MY_REPORT_DATA, MyReportData.getDefault(getSarahAccessBridge().getUser().getObjectID()));
        }
        // Walks every stored report node and each of its placeholder keys to replace values of
        // older types in place.
        if (defaults.get(EXCEL_REPORT_NODES_USER_CONFIG) != null) {
            ExcelReportNodesUserConfig nodesUserConfig = (ExcelReportNodesUserConfig) defaults.get(EXCEL_REPORT_NODES_USER_CONFIG);
            Set<Long> nodeOids = nodesUserConfig.getNodeOIDSet();
            for (Long nodeOid : nodeOids) {
                Set<ExcelReportingPlaceholderKey> phKeys = nodesUserConfig.getPlaceholderKeySet(nodeOid);
                for (ExcelReportingPlaceholderKey key : phKeys) {
                    // placeholders of type 4 are converted from financial area nodes to organisation element nodes
                    if (key.getType() == 4) {
                        Object value = nodesUserConfig.getValue(nodeOid, key);
                        // Only FinancialAreaTreeDataNode values are replaced; other values under a
                        // type 4 key stay as they are.
                        if (value instanceof FinancialAreaTreeDataNode) {
                            // Takes the first reference OID, so an empty reference list throws
                            // IndexOutOfBoundsException, and looks up the node with that OID in
                            // the filtered organisation element model from DimensionAccess.
                            long originOid = ((FinancialAreaTreeDataNode) value).getReferenceOIDs().get(0);
                            OrganisationElementTreeDataNode partnerNode = DimensionAccess.getInstance()
                                    .getFilteredOrganisationElementDataModel().getTreeDataNodeForOID(originOid);
                            nodesUserConfig.putValue(nodeOid, key, partnerNode);
                        }
                    }
                }
            }
        }

        // Map.putIfAbsent writes when the key is absent or mapped to null and keeps any stored
        // true or false, which lets the three is* getters unbox safely.
        defaults.putIfAbsent(PERMISSION_VIEW_UNRECEIVED, true);
        defaults.putIfAbsent(PERMISSION_VIEW_ASSIGNED, true);
        defaults.putIfAbsent(PERMISSION_VIEW_INHERITED, true);
    }

    private void initValidators() {
        // Registers PreferencesViewConfigValidator under the "assistant.preferences.store" key
        // with the inherited validator registry.
        setValidator("assistant.preferences.store", new PreferencesViewConfigValidator());
    }

    /**
     * Gets the bridge inside AccessController.doPrivileged, so the call runs with this class's own
     * permissions and not those of the code that called it.
     */
    private static SarahAccessBridge getSarahAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
    }
}
