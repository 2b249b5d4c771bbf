/*
 * Provides an SQL editor over a checklist table for one SQL slot of the query node chosen in the
 * detail panel. Subclasses pick the slot with a type byte and fill the list of query items shown
 * as rows. setCurrentNode loads the node's SQL for that slot into the text area and rebuilds the
 * table. updateCurrentNode writes the text back, so it has to run before the node is switched or
 * the edits are lost. Each row reads and writes the node's selection, result name and format key
 * for its item through an ItemCellFormula. Two links open a syntax check or run the SQL against
 * the detail panel's database configuration.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.connections.jdbc.test.JDBCQueryFrame;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.jdbc.JDBCConnectionCredentialsDialogCreator;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNTextArea;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.partner.LegalEntityPartnerUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.jdbc.JDBCDatabase;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base for the tabs; the constructor runs buildItemList, the layout, the cell formats and
 * a first populateSheet, in that order.
 */
public abstract class SummaJDBCParserSQLQueryPanel extends InnerFormPanel implements SummaJDBCParserDetailPanel.DetailPanelTab { 

    /**
     * Upper bound on result rows passed to the query frame when a test query is shown.
     */
    private static final int MAX_ROWS = 50;

    private static final UIText PERIOD_LABEL = UIText.DE("Periode");
    private static final UIText ACCOUNT_NAME_LABEL = UIText.DE("Kontobezeichnung");
    private static final UIText ACCOUNT_NR_LABEL = UIText.DE("Kontonummer");
    private static final UIText COMPANY_LABEL = UIText.DE("Firma");  
    private static final UIText CREDIT_VALUE_LABEL = UIText.DE("Haben-Wert");
    private static final UIText VALUE_LABEL = UIText.DE("Konto- bzw. Soll-Wert");
    private static final UIText TRANSACTION_CURRENCY_LABEL = UIText.DE("Transaktionswährung");
    private static final UIText CREDIT_VALUE_TX_LABEL = UIText.DE("Konto- bzw. Haben-Wert in Transaktionswährung");
    private static final UIText VALUE_TX_LABEL = UIText.DE("Konto- bzw. Soll-Wert in Transaktionswährung");

    private static final UIText PROFIT_CENTER_NAME_LABEL = UIText.DE("Kostenstellenbezeichnung");
    private static final UIText PROFIT_CENTER_NR_LABEL = UIText.DE("Kostenstellennummer");
    private static final UIText TRANSACTION_TYPE_NAME_LABEL = UIText.DE("Bewegungsarten-Bezeichnung");
    private static final UIText TRANSACTION_TYPE_NR_LABEL = UIText.DE("Bewegungsarten-ID");
    private static final UIText PARTNER_NAME_LABEL = UIText.DE("Partner-Bezeichnung");
    private static final UIText PARTNER_ID_LABEL = UIText.DE("Partner-ID");

    private FormPanel sqlPanel = new FormPanel(UIText.DE("SQL-Ausdruck:"), true);
    private FormPanel resultPanel = new FormPanel(UIText.DE("Ergebnistabelle:"), true);    

    private LNHyperlink checkSyntaxLink = new LNHyperlink(UIText.DE("Syntax überprüfen"));
    private LNHyperlink testQueryLink = new LNHyperlink(UIText.DE("SQL-Abfrage testen"));
    private LNTextArea sqlTextArea = new LNTextArea();

    private Sheet sheet = new Sheet();
    private SheetTable sheetTable = new SheetTable(sheet);

    /**
     * Owner of the tab; it supplies the database configuration and is asked to save and reload
     * when a selection changes.
     */
    private SummaJDBCParserDetailPanel detailPanel;

    /**
     * Node being edited; while it is null the sheet stays empty and updateCurrentNode writes
     * nothing.
     */
    private SQLQueryNode currentNode;
    
    /**
     * Formats are cloned from the shared factory formats so the renderers, editors, fonts and
     * colours set in configureCellFormats change only this panel's copies.
     */
    private LNCellFormat requiredCheckFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private LNCellFormat checkFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
    private LNCellFormat textFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat periodFormatEditorFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat numberFormatEditorFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    /**
     * Applied to a whole row whose item is not selected, greying its text.
     */
    private LNCellFormat unselectedRowFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private LNCellFormat requiredLabelFormat =
        LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
    private UIContext uiContext;

    /**
     * Rows of the sheet in display order; each subclass fills it once, and the list is never
     * cleared afterwards.
     */
    protected List<QueryItem> itemList;

    /**
     * Maps an item key to its display label, e.g. "KEY_separateAccountNr" gives the same label as
     * "AccountNr".
     */
    public static @NotNull UIText getName(@NotNull String fieldName) {
	switch (fieldName) {
	    case "PERIOD": return PERIOD_LABEL;
	    case "AccountName": return ACCOUNT_NAME_LABEL;
	    case "AccountNr": return ACCOUNT_NR_LABEL;
	    case "CompanyID": return COMPANY_LABEL;
	    case "Value": return VALUE_LABEL;

	    case "KEY_creditValue": return CREDIT_VALUE_LABEL;
	    case "KEY_transactionCurrency": return TRANSACTION_CURRENCY_LABEL;
	    case "KEY_valueTransactionCurrency": return VALUE_TX_LABEL;
	    case "KEY_creditValueTransactionCurrency": return CREDIT_VALUE_TX_LABEL;

	    case "ProfitCenterName": return PROFIT_CENTER_NAME_LABEL;
	    case "ProfitCenterNr": return PROFIT_CENTER_NR_LABEL;
	    case "TransactionTypeName": return TRANSACTION_TYPE_NAME_LABEL;
	    case "TransactionTypeNr": return TRANSACTION_TYPE_NR_LABEL;
	    case "LegalEntityPartnerName": return PARTNER_NAME_LABEL;
	    case "LegalEntityPartnerID": return PARTNER_ID_LABEL;

	    // The separate keys used by the account, profit center, transaction type and partner tabs
	    // share the labels of their plain counterparts.
	    case "KEY_separateAccountNr": return ACCOUNT_NR_LABEL;
	    case "KEY_separateProficCenterNr": return PROFIT_CENTER_NR_LABEL;
	    case "KEY_separateTransactionTypeNr": return TRANSACTION_TYPE_NR_LABEL;
	    case "KEY_separateLegalEntityPartnerID": return PARTNER_ID_LABEL;

	    // Any key not listed fails fast instead of returning a null label.
	    default: throw new IllegalArgumentException("Unknown fieldname: " + fieldName);
	}
    }

    public SummaJDBCParserSQLQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	super();

	this.detailPanel = detailPanel;
	this.uiContext = uiContext;

	// The item list must exist before populateSheet iterates it at the end of the constructor.
	buildItemList();
	buildLayout();
	configureCellFormats();

	// currentNode is still null here, so this only clears the sheet and fires a change event.
	populateSheet();
    }

    /**
     * Called from the superclass constructor, before subclass fields are initialised, so
     * implementations may only touch itemList and static data.
     */
    protected abstract void buildItemList();

    /**
     * Key of this tab's SQL slot on the node; the subclasses use 10 to 15.
     */
    protected abstract byte getType();

    /**
     * Copies the editor text into the node under this tab's type; callers must do this before
     * setCurrentNode, which overwrites the text area.
     */
    @Override
    public void updateCurrentNode() {
	if (currentNode != null) {
	    currentNode.setFunction(getType(), sqlTextArea.getText());
	}
    }

    /**
     * With a null node the text area keeps its old text but the sheet is emptied.
     */
    @Override
    public void setCurrentNode(SQLQueryNode currentNode) {

	this.currentNode = currentNode;
	if (currentNode != null) {
	    sqlTextArea.setText(currentNode.getFunction(getType()));
	}

	// Rebuilds the rows so their formats match the new node's selections.
	populateSheet();
    }

    @Override
    public Container getContainer() {
	return this;
    }

    @Override
    public void setUsable(boolean isUsable) {
	LNSwingUtilities.updateUsability(this, null, isUsable);
    }

    /**
     * Builds a top/bottom split: the links, a help button and the SQL editor above, the result
     * sheet below.
     */
    private void buildLayout() {

	sqlTextArea.setFont(LookAndFeel.FONT_COURIER_NEW);
	LNScrollPane scrollPane = LNScrollPane.create(sqlTextArea);
	scrollPane.setViewportView(sqlTextArea);
	// A zero minimum size lets the split pane shrink the editor freely.
	scrollPane.setMinimumSize(new Dimension(0, 0));

	sqlPanel.setMinimumSize(new Dimension(0, 20));
	int row = 0;
	sqlPanel.add(0, row, checkSyntaxLink);
	sqlPanel.add(1, row, testQueryLink);
	sqlPanel.add(2, row, new ShowHelpTopicUserAction(uiContext, HelpID.create("SummaJDBCParser.SQLQueryHelp"), false).createToolbarButton());
	// The help button's column absorbs spare width, keeping both links packed to the left.
	sqlPanel.addColToFillIfSpaceAvailable(2);

	row++;
	sqlPanel.add(0, row, 3, 1, scrollPane, FormAlignment.BOTH_FILL);
	sqlPanel.addRowToFillIfSpaceAvailable(row);
	// The editor row is the one allowed to shrink when vertical space runs short.
	sqlPanel.setRowToCrunchIfNecessary(row, 0);

	resultPanel.setMinimumSize(new Dimension(0, 20));
	resultPanel.add(0, 0, sheetTable, FormAlignment.BOTH_FILL);
	resultPanel.addColToFillIfSpaceAvailable(sheetTable);
	resultPanel.addRowToFillIfSpaceAvailable(sheetTable);

	TopDownSplitPane splitPane = new TopDownSplitPane();
	splitPane.setTopComponent(sqlPanel);
	splitPane.setBottomComponent(resultPanel);
	// Opens with the SQL section 200 pixels tall.
	splitPane.setVerticalDividerLocation(200);

	setLayout(new BorderLayout());
	add(splitPane, BorderLayout.CENTER);

	checkSyntaxLink.addActionListener(e -> checkSyntax());
	testQueryLink.addActionListener(e -> testQuery());
    }
    /**
     * Binds one QueryItem to a sheet row. Column 0 is the selection checkbox, 1 the item label, 2
     * the result name, 3 the format text.
     */
    private class ItemCellFormula implements CellFormula {

	private QueryItem item;

	public ItemCellFormula(QueryItem item) {
	    this.item = item;
	}

	@Override
	public Object getValue(Cell cell) {
	    // Values are read from the current node on every call, so no row data is cached.
	    switch (cell.getColumnIndex()) {
		case 0: return currentNode.isSelected(item.getKey());
		case 1: return item.getName();
		case 2: return currentNode.getResult(item.getKey());
		case 3: return getFormatText(item);
		// The sheet is built with four columns, so any other index is a programming error.
		default: throw new IllegalArgumentException("columnIndex to high: " + cell.getColumnIndex());
	    }
	}

	@Override
	public boolean setValue(Cell cell, Object value) {
	    if (cell.getColumnIndex() == 0) {
		// A selection change is saved immediately and all tabs reloaded, because row formats
		// depend on isSelected and are only assigned in populateSheet.
		currentNode.setSelected(item.getKey(), (Boolean) value);
		detailPanel.saveCurrentNodes();

		// reload all tabs
		detailPanel.reloadTabs();
		return true;
	    }
	    // The result name is kept as typed, with no validation here.
	    if (cell.getColumnIndex() == 2) {
		currentNode.setResult(item.getKey(), (String) value);
		return true;
	    }
	    // Column 3 editors are ListSelectionFields built from FormatItem entries, so the value is
	    // cast to that type.
	    if (cell.getColumnIndex() == 3) {
		currentNode.setFormatKey(item.getKey(), ((SummaJDBCParserFormatUtil.FormatItem) value).getFormatKey());
		return true;
	    }
	    return false;
	}
    }

    /**
     * Rebuilds the table from scratch from itemList and the current node: columns, one row per
     * item, then column labels.
     */
    private void populateSheet() {
	// Clearing first keeps repeated calls from stacking rows and columns.
	sheet.clear();

	if (currentNode != null) {
	    // width
	    sheet.addColumn().setColumnWidth(uiScaleContext.scaleValue(22));
	    sheet.addColumn().setColumnAdjustingWeight(0.4);
	    sheet.addColumn().setColumnAdjustingWeight(0.3);
	    sheet.addColumn().setColumnAdjustingWeight(0.4);

	    // Only column 2, the result name, gets a text editor.
	    sheet.getColumn(2).setFormat(textFormat);

	    for (QueryItem item : itemList) {
		// Required items are forced to selected on the node each time the sheet is built, so saved
		// data cannot leave them deselected.
		if (item.isRequired()) {
		    currentNode.setSelected(item.getKey(), true);
		}

		Row row = sheet.addRow();

		row.setFormula(new ItemCellFormula(item));
		if (item.isRequired()) {
		    row.getCell(0).setFormat(requiredCheckFormat);
		    row.getCell(1).setFormat(requiredLabelFormat);
		} else {
		    row.getCell(0).setFormat(checkFormat);
		}

		boolean isSelected = currentNode.isSelected(item.getKey());
		// Format type 1 gets the period format combo and 2 the number format combo, but only while
		// selected. Deselected rows get a plain format with no editor. Types 0 and -1 get no
		// column 3 format.
		if (item.getFormatType() == 1) {
		    if (isSelected) {
			row.getCell(3).setFormat(periodFormatEditorFormat);
		    } else {
			row.getCell(3).setFormat(LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT);
		    }
		} else if (item.getFormatType() == 2) {
		    if (isSelected) {
			row.getCell(3).setFormat(numberFormatEditorFormat);
		    } else {
			row.getCell(3).setFormat(LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT);
		    }
		}

		// The grey row format is applied after the cell formats are set.
		if (!isSelected) {
		    row.setFormat(unselectedRowFormat);
		}
	    }

	    // Column 0 gets no label; the others read Field, Name and Formatting.
	    ColumnLabels columnLabels = sheet.addColumnLabels();
	    columnLabels.setFormat(LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT);
	    columnLabels.getLabelCell(1).setValue(UIText.DE("Feld"));
	    columnLabels.getLabelCell(2).setValue(UIText.DE("Name"));
	    columnLabels.getLabelCell(3).setValue(UIText.DE("Formatierung"));

	}

	sheet.fireSheetChanged();
    }

    /**
     * Attaches renderers, editors, fonts and colours to the cloned formats; it runs once from the
     * constructor.
     */
    private void configureCellFormats() {
	LNCheckBox checkBox = new LNCheckBox();

	checkFormat.setCellRenderer(checkBox.getCellRenderer());
	checkFormat.setCellEditor(checkBox);

	// The required checkbox format gets only a renderer, not the editor, so required items are
	// shown as checked without an editor to untick them.
	requiredCheckFormat.setCellRenderer(checkBox.getCellRenderer());

	StringField textField = new StringField();
	textFormat.setCellEditor(textField);

	requiredLabelFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
	unselectedRowFormat.setForeground(LookAndFeel.COLOR_FOREGROUND_GREY);

	// Format type 1 offers the combo items for byte 1, type 2 those for byte 2, matching the
	// formatType values used by the items.
	ListSelectionField fmtCombo = new ListSelectionField(SummaJDBCParserFormatUtil.getComboBoxItems((byte) 1));
	periodFormatEditorFormat.setCellEditor(fmtCombo);

	ListSelectionField numberCombo = new ListSelectionField(SummaJDBCParserFormatUtil.getComboBoxItems((byte) 2));
	numberFormatEditorFormat.setCellEditor(numberCombo);
    }

    private void checkSyntax() {
	SyntaxCheckDialog.show(this, uiContext, sqlTextArea.getText());
    }

    /**
     * Runs the editor's SQL against the detail panel's database. A connection-node driver first
     * asks for credentials, and a null config after that check stops the test.
     */
    private void testQuery() {
	JDBCDatabaseConfig config = detailPanel.getDatabaseConfig();

	if (JDBCDatabase.CONNECTION_NODE.getDriverString().equals(config.getDriverJavaClassName())) {
	    config = JDBCConnectionCredentialsDialogCreator.showDialog(uiContext.getXWindow(), uiContext, JDBCQueryFrame.checkAndReadConnectionNodeJDBCDatabaseConfig(config)).getConfigWithNewCredentials();
	}
	if (config == null) {
	    return;
	}

	JDBCQueryFrame qf = JDBCQueryFrame.create(uiContext, getXWindow(), config);
	// The dialog gets the editor text and returns the query to run, or null, in which case nothing
	// is shown.
	String test = TestQueryDialog.showDialog(this, uiContext, sqlTextArea.getText());
	if (test != null) {
	    qf.showFrame(test, MAX_ROWS);
	}
    }

    /**
     * Returns null for items with format type -1 so their format cell stays empty. Any other type
     * shows the node's stored format key as text.
     */
    private String getFormatText(QueryItem item) {
	if (item.getFormatType() == -1) { return null; }

	return SummaJDBCParserFormatUtil.toString(currentNode.getFormatKey(item.getKey()));
    }

    /**
     * Represents a query result that can be checked for
     * inclusion i.e the generated query will select it and can
     * be assigned to a user-defined field name
     *
     */
    private static class QueryItem {

	private String key;
	private Data data;
	/**
	 * -1 means no format, 1 a period format and 2 a number format; 0 is used by the
	 * separate-number items.
	 */
	private byte formatType;
	private boolean required;

	/**
	 * Items built with this constructor get format type -1 and never show a format.
	 */
	public QueryItem(boolean isRequired, String key, @NotNull Data data) {
	    this(isRequired, key, data, (byte) -1);
	}

	public QueryItem(boolean isRequired, String key, @NotNull Data data, byte formatType) {
	    this.required = isRequired;
	    this.key = key;
	    this.data = data;
	    this.formatType = formatType;
	}

	public String getKey() {
	    return key;
	}

	public String getName() {
	    return DisplayDataFormatContextManager.toDisplayString(this.data);
	}

	public boolean isRequired() {
	    return required;
	}

	public byte getFormatType() {
	    return formatType;
	}
    }

    /**
     * Main query tab, slot 10, listing every field. The two partner fields are added only when the
     * partner dimension is enabled.
     */
    public static class SingleQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public SingleQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("SQL-Ausdruck");
	}

	@Override
	protected byte getType() {
	    return 10;
	}

	@Override
	protected void buildItemList() {
	    // The null check keeps a second call from adding duplicate items.
	    if (itemList == null) {
		itemList = new ArrayList<>(12);
		itemList.add(new QueryItem(true, "PERIOD", PERIOD_LABEL, (byte) 1));
		itemList.add(new QueryItem(true, "CompanyID", COMPANY_LABEL));
		itemList.add(new QueryItem(false, "AccountNr", ACCOUNT_NR_LABEL, (byte) 2));
		itemList.add(new QueryItem(true, "AccountName", ACCOUNT_NAME_LABEL));
		itemList.add(new QueryItem(false, "ProfitCenterNr", PROFIT_CENTER_NR_LABEL, (byte) 2));
		itemList.add(new QueryItem(false, "ProfitCenterName", PROFIT_CENTER_NAME_LABEL));
		itemList.add(new QueryItem(false, "TransactionTypeNr", TRANSACTION_TYPE_NR_LABEL));
		itemList.add(new QueryItem(false, "TransactionTypeName", TRANSACTION_TYPE_NAME_LABEL));
		// The partner rows exist only if the dimension is enabled when the panel is built;
		// enabling it later does not add them to an existing panel.
		if (LegalEntityPartnerUtil.isPartnerDimensionEnabled()) {
		    itemList.add(new QueryItem(false, "LegalEntityPartnerID", PARTNER_ID_LABEL));
		    itemList.add(new QueryItem(false, "LegalEntityPartnerName", PARTNER_NAME_LABEL));
		}
		itemList.add(new QueryItem(true, "Value", VALUE_LABEL));
		itemList.add(new QueryItem(false, "KEY_creditValue", CREDIT_VALUE_LABEL));
		itemList.add(new QueryItem(false, "KEY_transactionCurrency", TRANSACTION_CURRENCY_LABEL));
		itemList.add(new QueryItem(false, "KEY_valueTransactionCurrency", VALUE_TX_LABEL));
		itemList.add(new QueryItem(false, "KEY_creditValueTransactionCurrency", CREDIT_VALUE_TX_LABEL));
	    }
	}
    }

    /**
     * Value query tab, slot 11. It requires period, company, account number and value, and has no
     * name columns.
     */
    public static class ValueQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public ValueQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
	protected byte getType() {
	    return 11;
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("Werte");
	}

	@Override
	protected void buildItemList() {
	    if (itemList == null) {
		itemList = new ArrayList<>(8);
		itemList.add(new QueryItem(true, "PERIOD", PERIOD_LABEL, (byte) 1));
		itemList.add(new QueryItem(true, "CompanyID", COMPANY_LABEL));
		itemList.add(new QueryItem(true, "AccountNr", ACCOUNT_NR_LABEL, (byte) 2));
		itemList.add(new QueryItem(false, "ProfitCenterNr", PROFIT_CENTER_NR_LABEL, (byte) 2));
		itemList.add(new QueryItem(false, "TransactionTypeNr", TRANSACTION_TYPE_NR_LABEL));
		if (LegalEntityPartnerUtil.isPartnerDimensionEnabled()) {
		    itemList.add(new QueryItem(false, "LegalEntityPartnerID", PARTNER_ID_LABEL));
		}
		itemList.add(new QueryItem(true, "Value", VALUE_LABEL));
		itemList.add(new QueryItem(false, "KEY_creditValue", CREDIT_VALUE_LABEL));
		itemList.add(new QueryItem(false, "KEY_transactionCurrency", TRANSACTION_CURRENCY_LABEL));
		itemList.add(new QueryItem(false, "KEY_valueTransactionCurrency", VALUE_TX_LABEL));
		itemList.add(new QueryItem(false, "KEY_creditValueTransactionCurrency", CREDIT_VALUE_TX_LABEL));
	    }
	}
    }

    /**
     * Account list tab, slot 12, with two required fields: the separate account number and the
     * account name.
     */
    public static class AccountQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public AccountQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
	protected byte getType() {
	    return 12;
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("Konten");
	}

	@Override
	protected void buildItemList() {
	    if (itemList == null) {
		itemList = new ArrayList<>(2);
		// Format type 0 shows the stored format text in column 3, but populateSheet assigns that
		// cell no format editor.
		itemList.add(new QueryItem(true, "KEY_separateAccountNr", ACCOUNT_NR_LABEL, (byte) 0));
		itemList.add(new QueryItem(true, "AccountName", ACCOUNT_NAME_LABEL));
	    }
	}
    }

    /**
     * Profit center list tab, slot 13, pairing the separate number with the name, both required.
     */
    public static class ProfitCenterQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public ProfitCenterQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
	protected void buildItemList() {
	    if (itemList == null) {
		itemList = new ArrayList<>(2);
		itemList.add(new QueryItem(true, "KEY_separateProficCenterNr", PROFIT_CENTER_NR_LABEL, (byte) 0));
		itemList.add(new QueryItem(true, "ProfitCenterName", PROFIT_CENTER_NAME_LABEL));
	    }
	}

	@Override
	protected byte getType() {
	    return 13;
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("Kostenstellen");
	}
    }

    /**
     * Transaction type list tab, slot 14; neither item has a format type, so column 3 stays empty.
     */
    public static class TransactionTypeQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public TransactionTypeQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
	protected void buildItemList() {
	    if (itemList == null) {
		itemList = new ArrayList<>(2);
		// The separate key is looked up in getName like the other separate keys.
		itemList.add(new QueryItem(true, "KEY_separateTransactionTypeNr", TRANSACTION_TYPE_NR_LABEL));
		itemList.add(new QueryItem(true, "TransactionTypeName", TRANSACTION_TYPE_NAME_LABEL));
	    }
	}

	@Override
	protected byte getType() {
	    return 14;
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("Bewegungsarten");
	}
    }

    /**
     * Partner list tab, slot 15. Its items are always present, unlike the partner rows in the main
     * and value tabs.
     */
    public static class LegalEntityPartnerQueryPanel extends SummaJDBCParserSQLQueryPanel {

	public LegalEntityPartnerQueryPanel(SummaJDBCParserDetailPanel detailPanel, UIContext uiContext) {
	    super(detailPanel, uiContext);
	}

	@Override
        protected void buildItemList() {
            if (itemList == null) {
        	itemList = new ArrayList<>(2);
        	itemList.add(new QueryItem(true, "KEY_separateLegalEntityPartnerID", PARTNER_ID_LABEL));
        	itemList.add(new QueryItem(true, "LegalEntityPartnerName", PARTNER_NAME_LABEL));
	    }
	}

	@Override
	protected byte getType() {
	    // Slot key 15 must differ from the other tabs' keys, or two tabs would share one SQL text
	    // on the node.
	    return 15;
	}

	@Override
	public Data getTabName() {
	    return UIText.DE("Partner");
	}
    }
}
