/*
 * Builds a settings panel for regrouping imported balances and keeps it bound to a PanelModel: the
 * check boxes, dimension-code fields and two account-range list editors read and write fixed model
 * keys. The constructor only builds the layout, and initModel must run before the panel does
 * anything else, because it binds the widgets, registers the change listener and sets the first
 * visibility. The listener then keeps the visible sub-panels, check-box fonts and default
 * dimension codes in step with the model. validateProperties checks the entered values against the
 * check boxes, and fillConfig copies the model values into a parser configuration.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.ValidationException;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class LNFWHValueTransformationPanel extends InnerFormPanel {

	/**
	 * Offers the balance types as the choices in the balance column of the debtor/creditor range
	 * editor; toString gives the localized label that the combo box shows.
	 */
	public enum SaldoTypeToTransform {
		SOLL_SALDO(UIText.DE("Soll-Salden")), HABEN_SAlDO(UIText.DE("Haben-Salden"));

		private UIText label;

		SaldoTypeToTransform(@NotNull UIText label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return DisplayDataFormatContextManager.toDisplayString(label);
		}
	}

	/**
	 * Sub-panels whose visibility updateVisibility switches, so each one hides or shows a whole
	 * group of inputs at once.
	 */
	private final InnerFormPanel icPanel = new InnerFormPanel();
	private final InnerFormPanel icAccountPanel = new InnerFormPanel();
	private final InnerFormPanel functionAreaPanel = new InnerFormPanel();
	private final InnerFormPanel debKredPanel = new InnerFormPanel();

	/**
	 * Check boxes whose selection controls both validation and the visibility of the matching
	 * sub-panel.
	 */
	private final PanelCheckBox icSeparateCheckBox = new PanelCheckBox(UIText.DE("IC-Buchungen auf separaten Konten ausweisen"));
	private final PanelCheckBox addFunctionAreaCheckBox = new PanelCheckBox(UIText.DE("Suffix an die Kontobezeichnung anhängen"));
	private final PanelCheckBox debKredCheckBox = new PanelCheckBox(UIText.DE("Kreditorische Debitoren und debitorische Kreditoren umgliedern"));

	private final LNLabel debKredAccountsLabel = LNLabel.createCaption(UIText.DE("Zu analysierende Konten:"));
	private final LNLabel icAccountsLabel = LNLabel.createCaption(UIText.DE("Zu analysierende Konten:"));
	private final LNLabel functionAreaDimLabel = LNLabel.createCaption(UIText.DE("DimensionCode:"));
	private final LNLabel subledgerDimLabel = LNLabel.createCaption(UIText.DE("DimensionCode für die Dimension 'Personenkonto':"));
	private final LNLabel noteLabel = LNLabel.createMenuLabel(UIText.DE("Diese Einstellung gilt nur für die Importarten 'Salden' und 'Eröffnungsbilanzwerte'."), false);
	private final PanelStringField functionAreaDimCode = new PanelStringField();
	private final PanelStringField subledgerDimCode = new PanelStringField();

	/**
	 * Editors for lists of account ranges; their list models are only set in initModel, so they
	 * stay unbound until then.
	 */
	private final ListEditor icAccountRangesEditor = new ListEditor();
	private final ListEditor debKredAccountRangesEditor = new ListEditor();

	/**
	 * Stays null until initModel runs; fillConfig and validateProperties do nothing while it is
	 * null.
	 */
	private PanelModel model;

	public LNFWHValueTransformationPanel() {
		buildLayout();
	}


	/**
	 * Binds every widget to its model key and builds the list models on the model's two list keys;
	 * it should run only once per model, since each call registers one more listener.
	 */
	public void initModel(@NotNull PanelModel model) {
		this.model = model;
		icSeparateCheckBox.setModelAndKey(model, "importICValuesSeperate");
		addFunctionAreaCheckBox.setModelAndKey(model, "addFunctionAreatToAccount");
		debKredCheckBox.setModelAndKey(model, "transformDebitCreditValue");

		functionAreaDimCode.setModelAndKey(model, "dimCodeFunctionArea");
		subledgerDimCode.setModelAndKey(model, "dimCodeSubledgerAccount");

		IcAccountRangesListModel icModel = new IcAccountRangesListModel(model, "icAccountRangesList");
		icAccountRangesEditor.setModel(icModel);

		DebKredAccountRangesListModel debKredModel = new DebKredAccountRangesListModel(model, "debitCreditAccountRangesList");
		debKredAccountRangesEditor.setModel(debKredModel);

		// Listeners are added before the first visibility update, and both read the model, so
		// neither may run before the model is assigned.
		addListeners();
		updateVisibility();
	}


	/**
	 * Copies the seven bound model values into the config without any checks; call
	 * validateProperties first if the values must be complete.
	 */
	public void fillConfig(LNFWHParserDimensionConfig config) {
		if (model != null) {
			config.setImportICValuesToSeparateAccounts((Boolean) model.get("importICValuesSeperate"));
			config.setAddFunctionAreaToAccountName((Boolean) model.get("addFunctionAreatToAccount"));
			config.setTransformDebKredValues((Boolean) model.get("transformDebitCreditValue"));
			config.setDimCodeFunctionArea((String) model.get("dimCodeFunctionArea"));
			config.setDimCodeSubLedgerAccount((String) model.get("dimCodeSubledgerAccount"));
			config.setIcAccountRangesContainerList((List<ICAccountRangesContainer>) model.get("icAccountRangesList"));
			config.setDebKredAccountRangesContainerList((List<DebKredAccountRangesContainer>) model.get("debitCreditAccountRangesList"));
		}
	}

	/**
	 * Validates this panel. If it is invalid, a
	 * {@link ValidationException} with a meaningful message is thrown.
	 *
	 * @throws ValidationException
	 *             if the panel is invalid.
	 */
	public void validateProperties() throws ValidationException {
		// Without a bound model there is nothing to check, so the panel counts as valid.
		if (model==null) {
			return;
		}
		// Only rows of the IC list are checked, and only while the IC check box is selected. Each
		// row needs its first column (account from) and its third column (partner from); the first
		// empty one ends validation with an exception.
		if (icSeparateCheckBox.isSelected()) {
			for (ICAccountRangesContainer icAccountRangesContainer : (List<ICAccountRangesContainer>) model.get("icAccountRangesList")) {
				if (StringUtil.isEmpty((String) icAccountRangesContainer.getValue(0))) {
					throw new ValidationException(UIText.DE("Bitte geben Sie für die IC-Buchungen auf seperaten Konten einen Kontenbereich an!"));
				}
				if (StringUtil.isEmpty((String) icAccountRangesContainer.getValue(2))) {
					throw new ValidationException(UIText.DE("Bitte geben Sie für die IC-Buchungen auf seperaten Konten einen Partnerbereich an!"));
				}
			}
		}
		// With the suffix option on, the function-area dimension code must not be empty, even
		// though the listener fills it with a default value.
		if (addFunctionAreaCheckBox.isSelected() && StringUtil.isEmpty(functionAreaDimCode.getStringValue())) {
			throw new ValidationException(UIText.DE("Bitte geben Sie den DimensionCode für die Dimension 'Funktionsbereich' an!"));
		}
		if (debKredCheckBox.isSelected() && StringUtil.isEmpty(subledgerDimCode.getStringValue())) {
			throw new ValidationException(UIText.DE("Bitte geben Sie für die Umgliederung der kreditorischen Debitoren und debitorischen Kreditoren einen DimensionCode für die Dimension 'Personenkonto' an!"));
		}
		// Each debtor/creditor row needs an account-from value and a chosen balance type; for
		// example, a row with "1000" but no balance type fails on the second check.
		if (debKredCheckBox.isSelected()) {
			for (DebKredAccountRangesContainer debKredAccountRangesContainer : (List<DebKredAccountRangesContainer>) model.get("debitCreditAccountRangesList")) {
				if (StringUtil.isEmpty((String) debKredAccountRangesContainer.getValue(0))) {
					throw new ValidationException(UIText.DE("Bitte geben Sie für die Umgliederung der kreditorischen Debitoren und debitorischen Kreditoren einen Kontenbereich an!"));
				}
				if (debKredAccountRangesContainer.getSaldoType() == null) {
					throw new ValidationException(UIText.DE("Bitte geben Sie für die Umgliederung der kreditorischen Debitoren und debitorischen Kreditoren die umzugliedernden Salden an!"));
				}
			}
		}
	}


	private void addListeners() {
		// One shared listener for all four watched keys. Every event first refreshes the
		// visibility, and then only events for the two option keys change other model values.
		PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {

			@Override
			public void propertyChange(final PropertyChangeEvent event) {
				updateVisibility();
				// Switching the suffix option on fills in "FunctionArea" as the default dimension
				// code, and switching it off clears the code, so a stale code is never left
				// behind.
				if (Util.equals(event.getPropertyName(), "addFunctionAreatToAccount")) {
					if ((Boolean) event.getNewValue()) {
						model.set("dimCodeFunctionArea", "FunctionArea");
					} else {
						model.set("dimCodeFunctionArea", null);
					}
				}
				if (Util.equals(event.getPropertyName(), "transformDebitCreditValue")) {
					if ((Boolean) event.getNewValue()) {
						model.set("dimCodeSubledgerAccount", "SubLedgerAccount");
					} else {
						model.set("dimCodeSubledgerAccount", null);
						// Turning the regrouping option off also removes all range rows, so an
						// unused list is not kept in the model.
						debKredAccountRangesEditor.clearAllRows();
					}
				}
			}
		};

		// The dimensionList key is watched only so that the IC options can appear or disappear
		// when the partner dimension is selected or deselected.
		model.getPropertyChangeFacade().addPropertyChangeListener("importICValuesSeperate", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("addFunctionAreatToAccount", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("transformDebitCreditValue", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("dimensionList", propertyChangeListener);
	}

	/**
	 * Uses nested form layouts with one embedded layout per sub-panel; the main layout stacks the
	 * heading, the IC group, the function-area group and the debtor/creditor group from top to
	 * bottom.
	 */
	private void buildLayout() {
		FormLayout mainLayout = FormLayout.createEmbeddedDefault(this);

		LNLabel menuLabel = LNLabel.createMenuLabel(UIText.DE("Werte umgliedern:"), true);

		FormLayout icAccountLayout = FormLayout.createEmbeddedDefault(icAccountPanel);
		icAccountLayout.add(0, 0, icAccountsLabel, FormLayout.LABEL_WEST);
		icAccountLayout.add(1, 0, icAccountRangesEditor);

		FormLayout icLayout = FormLayout.createEmbeddedDefault(icPanel);
		icLayout.add(0, 0, icSeparateCheckBox);
		icLayout.add(0, 1, icAccountPanel);

		FormLayout functionAreaLayout = FormLayout.createEmbeddedDefault(functionAreaPanel);
		functionAreaLayout.add(0, 0, addFunctionAreaCheckBox);
		functionAreaLayout.add(0, 1, functionAreaDimLabel);
		functionAreaLayout.add(1, 1, functionAreaDimCode);

		FormLayout debKredLayout = FormLayout.createEmbeddedDefault(debKredPanel);
		debKredLayout.add(0, 0, debKredCheckBox);
		debKredLayout.add(0, 1, subledgerDimLabel, FormLayout.LABEL_WEST);
		debKredLayout.add(1, 1, subledgerDimCode);
		debKredLayout.add(0, 2, debKredAccountsLabel, FormLayout.LABEL_WEST);
		debKredLayout.add(1, 2, debKredAccountRangesEditor);
		debKredLayout.add(0, 3, 2, 1, noteLabel);

		// The function-area and debtor/creditor check boxes are also placed directly on the main
		// layout, next to the sub-panels whose visibility they control.
		mainLayout.add(0, 0, menuLabel);
		mainLayout.add(0, 1, icPanel);
		mainLayout.add(0, 2, addFunctionAreaCheckBox);
		mainLayout.add(0, 3, functionAreaPanel);
		mainLayout.add(0, 4, debKredCheckBox);
		mainLayout.add(0, 5, debKredPanel);
	}

	/**
	 * Works out the visibility from the current check-box states and the model's dimension list,
	 * then revalidates and repaints so that the layout reflows.
	 */
	private void updateVisibility() {
		boolean multiPartner = false;

		// Uses the selection state of the first LEGAL_ENTITY_PARTNER entry only; if no such entry
		// exists, multiPartner stays false and all IC inputs are hidden.
		for (DimensionContainer dimensionContainer : (List<DimensionContainer>) model.get("dimensionList")) {
			if (dimensionContainer.getDimension() == DimensionContainer.Dimension.LEGAL_ENTITY_PARTNER) {
				multiPartner = dimensionContainer.isSelected();
				break;
			}
		}

		// The IC range editor needs both the IC option and a selected partner dimension; the IC
		// check box itself needs only the partner dimension.
		icAccountPanel.setVisible(icSeparateCheckBox.isSelected() && multiPartner);
		icSeparateCheckBox.setVisible(multiPartner);
		functionAreaPanel.setVisible(addFunctionAreaCheckBox.isSelected());
		debKredPanel.setVisible(debKredCheckBox.isSelected());

		// A selected option is shown in bold so that active settings stand out.
		icSeparateCheckBox.setFont(icSeparateCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
		addFunctionAreaCheckBox.setFont(addFunctionAreaCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);
		debKredCheckBox.setFont(debKredCheckBox.isSelected() ? LookAndFeel.FONT_STANDARD_BOLD : LookAndFeel.FONT_STANDARD);

		LNSwingUtilities.validateAndRepaint(this);

	}

	/**
	 * Table model shared by both range editors. Each list element is a container whose column
	 * values are read and written by column index, columns 0 and 1 are always the account from/to
	 * text cells, and subclasses supply the formats and labels of any further columns.
	 */
	private abstract class AccountRangesListModel<T extends AbstractAccountRangesContainer> extends AbstractPanelModelListEditorModel<T> {

		LNCellFormat textFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		LNCellFormat saldoFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		/**
		 * Each model gets its own clone of the traversable format, so the editors set here do not
		 * change the shared factory format; the balance-type choices are built from all
		 * SaldoTypeToTransform values.
		 */
		protected AccountRangesListModel(PanelModel panelModel, int columnCount, String listKey) {
			super(panelModel, 0, columnCount, LNTableCellType.STRING_CELL_TYPE, listKey);

			StringField textField = new StringField();
			textFormat.setCellEditor(textField);

			//selection field for type of saldo to be transformed
			ListSelectionField stringListSelectionField = new ListSelectionField();
			stringListSelectionField.setModel(new DefaultLNComboBoxModel(SaldoTypeToTransform.values()));

			saldoFormat.setCellEditor(stringListSelectionField);
		}

		@Override
		public Object getValue(int row, int column) {
			AbstractAccountRangesContainer abstractAccountRangesContainer = getList().get(row);
			return abstractAccountRangesContainer.getValue(column);
		}

		/**
		 * Writes straight into the row's container and then fires a change, so the editor
		 * refreshes after each edited cell.
		 */
		@Override
		public void setValue(int row, int column, Object value) {
			AbstractAccountRangesContainer abstractAccountRangesContainer = getList().get(row);
			abstractAccountRangesContainer.setValue(column, value);
			fireModelChanged();
		}

		/**
		 * Columns 0 and 1 always use the text editor, and every other column is delegated to the
		 * subclass.
		 */
		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			switch (column) {
			case 0:
			case 1:
				return textFormat;
			default:
				return getAdditionalCellFormat(column);
			}
		}

		protected abstract LNCellFormat getAdditionalCellFormat(int column);

		/**
		 * An empty row offers the text editor in its first column, so a new range starts with an
		 * account value.
		 */
		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return textFormat;
		}

		@Override
		@NotNull
		public Data getColumnLabel(int row, int column) {
			switch (row) {
			case 0:
				return UIText.DE("Konto von");
			case 1:
				return UIText.DE("Konto bis");
			default:
				return getAdditionalColumnLabel(row);
			}
		}

		@NotNull
		protected abstract Data getAdditionalColumnLabel(int row);

	}

	/**
	 * IC ranges use four text columns: account from/to and partner from/to.
	 */
	private class IcAccountRangesListModel extends AccountRangesListModel<ICAccountRangesContainer> {

		private IcAccountRangesListModel(PanelModel panelModel, String listKey) {
			super(panelModel, 4, listKey);
		}

		/**
		 * The new row's container is built from the template cast to String, then inserted at the
		 * requested index, and a change is fired.
		 */
		@Override
		public void insertRow(int row, Object template) {
			getList().add(row, new ICAccountRangesContainer((String) template));
			fireModelChanged();
		}

		@Override
		protected LNCellFormat getAdditionalCellFormat(int column) {
			return textFormat;
		}

		@Override
		protected Data getAdditionalColumnLabel(int row) {
			switch (row) {
			case 2:
				return UIText.DE("Partner von");
			case 3:
				return UIText.DE("Partner bis");
			default:
				throw new IllegalArgumentException("snh: invalid Columnindex");
			}
		}
	}

	/**
	 * Debtor/creditor ranges use three columns, account from/to and the balance type in column 2.
	 */
	private class DebKredAccountRangesListModel extends AccountRangesListModel<DebKredAccountRangesContainer> {

		/**
		 * A separate cell type marks column 2 as the balance-type column instead of a string
		 * column.
		 */
		private final LNTableCellType saldoTypeCellType = new LNTableCellType("saldenType");

		private DebKredAccountRangesListModel(PanelModel panelModel, String listKey) {
			super(panelModel, 3, listKey);
		}

		@Override
		public void insertRow(int row, Object template) {
			getList().add(row, new DebKredAccountRangesContainer((String) template));
			fireModelChanged();
		}

		/**
		 * Only column 2 is valid beyond the account columns; any higher index throws.
		 */
		@Override
		protected LNCellFormat getAdditionalCellFormat(int column) {
			switch (column) {
			case 2:
				return saldoFormat;
			default:
				throw new IllegalArgumentException("snh: invalid columnindex");
			}
		}

		@Override
		protected Data getAdditionalColumnLabel(int row) {
			switch (row) {
			case 2:
				return UIText.DE("Umzugliedernde Salden");
			default:
				throw new IllegalArgumentException("snh: invalid Columnindex");
			}
		}

		@Override
		public LNTableCellType getCellType(int row, int column) {
			if (column == 2) {
				return saldoTypeCellType;
			}
			return LNTableCellType.STRING_CELL_TYPE;
		}
	}
}
