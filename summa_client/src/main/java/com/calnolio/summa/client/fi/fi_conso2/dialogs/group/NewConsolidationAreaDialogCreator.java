/*
 * Builds the dialog for creating a consolidation area under a given group node. The constructor
 * binds the dimension-element field to a private key-value panel model and registers a listener on
 * that model. Whenever the element changes, the listener rewrites the displayed
 * consolidation-dimension key; the constructor then lays out the form rows. initValues fills the
 * month list, activates the currency, ledger and element fields, and seeds the key with "-".
 * getErrorMessages adds required-element and required-ledger checks to the inherited ones.
 * fillProperties copies the name, currency, first month, ledger, element and derived key into the
 * property map.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.base.GeneralLedgerModel;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.AbstractNewElementDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.result.ResultMap;

public class NewConsolidationAreaDialogCreator extends AbstractNewElementDialogCreator {

	/**
	 * Key in valueModel for the derived dimension, shared by the key label, updateDimensionKey,
	 * initValues and fillProperties.
	 */
	private static final String CONSOLIDATION_DIMENSION_KEY = "consolidationDimensionKey";

	private final ListSelectionField firstMonthSelectionField;
	private final DefaultLNComboBoxModel firstMonthModel;
	private final TransactionCurrencySelectionField currencySelectionField;
	private final FinancialAreaSelectionField dimensionElementField;
	private final ListSelectionField ledgerSelectionField;
	private final GeneralLedgerModel ledgerModel;
	/**
	 * Holds the selected dimension element and the dimension derived from it; the element field
	 * and the key label both read from and write to it.
	 */
	private final transient PanelModel valueModel;
	private final PanelLabel dimensionKeyLabel;
	
	private NewConsolidationAreaDialogCreator(UIContext uiContext, Map<String, Object> configProperties, TreeDataNode groupNode) {
		super(uiContext, configProperties, ()-> HelpID.create("ConsolidationAreaDPSection"));
		firstMonthSelectionField = new ListSelectionField();
		firstMonthModel = new DefaultLNComboBoxModel();
		currencySelectionField = TransactionCurrencySelectionField.create();
		ledgerSelectionField = new ListSelectionField();
		ledgerModel = new GeneralLedgerModel();
		// With assertions disabled, a node of another type still fails, with a ClassCastException
		// at the cast on the next line.
		assert groupNode instanceof ConsolidatableElementTreeDataNode;
		// The group found for this node is used only as the %1 parameter of the selection prompt,
		// via its toString.
		final String groupName = ConsolidatableElementClientUtil.findCorresponding(ConsolidationAreaElementMetaData.GROUP, (ConsolidatableElementTreeDataNode) groupNode).toString();
		// The selection tree is rooted at the group node, and the config allows an empty
		// selection, which getErrorMessages later rejects.
		final FinancialAreaSelectionFieldConfig dimensionElementSelectionConfig = FinancialAreaSelectionFieldConfig.createWithGroupRoot(FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.DIMENSION_ELEMENT,
				groupNode,
				UIText.textDE("Bitte w\u00e4hlen Sie ein Konsolidierungsdimensionselement des Konzerns '%1'!").param("%1", Text.safeValueOf(groupName)).build(),
				FinancialAreaSelectionFieldConfig.NullableType.IS_ALLOWED);
		dimensionElementField = FinancialAreaSelectionField.createForConsolidationArea();
		dimensionElementField.init(dimensionElementSelectionConfig);
		dimensionElementField.initConsolidationAreaHyperlink(uiContext, UIText.DE("Konsolidierungsdimensionselemente bearbeiten"));
		// Must be created before setModelAndKey and the PanelLabel below, because both bind to
		// this model.
		valueModel = new ValueMap();
		dimensionElementField.setModelAndKey(this.valueModel, "consolidationDimensionElement");
		dimensionKeyLabel = new PanelLabel(this.valueModel, CONSOLIDATION_DIMENSION_KEY);
		final PropertyChangeListener listener =
				evt -> {
					if(evt.getPropertyName().equals("consolidationDimensionElement")) {
						// The new value is null when the selection is cleared; updateDimensionKey
						// maps that to "-".
						updateDimensionKey((TreeDataNode) evt.getNewValue());
					}
				};
		valueModel.getPropertyChangeFacade().addPropertyChangeListener("consolidationDimensionElement", listener);
		// Rows are added only after every field exists; the ledger row depends on
		// hasMultipleLedgers at this moment.
		addFormRows();
	}

	public static ResultMap<String> showDialog(UIContext uiContext, Map<String, Object> configProperties, TreeDataNode groupNode) {
		return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext, new NewConsolidationAreaDialogCreator(uiContext, configProperties, groupNode));
	}
	
	@Override
	protected List<Data> getErrorMessages() {
		final List<Data> errorMessages = super.getErrorMessages();
		if (dimensionElementField.getSelectedItem() == null) {
			errorMessages.add(UIText.DE("Bitte w\u00e4hlen Sie eine Standardkonsolidierungseinheit!"));
		}
		// This check runs whether or not addFormRows added the ledger row.
		if (ledgerSelectionField.getSelectedItem() == null) {
			errorMessages.add(UIText.DE("Bitte w\u00e4hlen Sie ein Hauptbuch!"));
		}
		return errorMessages;
	}
	
	@Override
	protected void initValues() {
		// The model is filled before it is set on the field, so the field starts with the full
		// month list.
		firstMonthModel.setItemList(DeviantYear.createDeviantYearList());
		this.firstMonthSelectionField.setModel(firstMonthModel);
        currencySelectionField.initSelectionFieldAndIncludeHyperLink(getUIContext(), getUIContext().getAppFrameViewConfig());
        currencySelectionField.activate();
        ledgerSelectionField.setModel(ledgerModel);
        ledgerSelectionField.activate();
        dimensionElementField.activate();
        // Same placeholder that updateDimensionKey uses for no selection, so the label shows "-"
        // before any element is chosen.
        valueModel.set(CONSOLIDATION_DIMENSION_KEY, "-");
    }

	@Override
	protected void fillProperties() {
		getProperties().put("name", getNewElementName());

		getProperties().put("DefaultTransactionCurrency", currencySelectionField.getSelectedCurrency());
		// Reads the month from the model rather than from the field; the two share the model set
		// in initValues.
		getProperties().put("firstMonthOfFinancialYear", firstMonthModel.getSelectedItem());
		getProperties().put("generalLedger", ledgerSelectionField.getSelectedItem());
		// Stores the element from the field's cell editor value; the key stored next is its
		// parent, as derived through valueModel.
		getProperties().put("consolidationDimensionElement", dimensionElementField.getCellEditorValue());
		// Either "-" or the parent node of the chosen element, whichever initValues or
		// updateDimensionKey wrote last.
		getProperties().put(CONSOLIDATION_DIMENSION_KEY, valueModel.get(CONSOLIDATION_DIMENSION_KEY));
	}
	
	private void addFormRows()
	{
		final UIText consolidationDimensionHint = UIText.DE("Mit der Wahl der Standardkonsolidierungseinheit wird die Konsolidierungsdimension bestimmt.");
		// hasMultipleLedgers is evaluated here and again below, and each call builds the ledger
		// list anew; the hint names the ledger only when the ledger row is shown.
		final UIText editHint = hasMultipleLedgers()
				? UIText.DE("Die Standardkonsolidierungseinheit, der Beginn des Wirtschaftsjahrs und das Hauptbuch k\u00f6nnen nachtr\u00e4glich nicht ge\u00e4ndert werden.")
				: UIText.DE("Die Standardkonsolidierungseinheit und der Beginn des Wirtschaftsjahrs k\u00f6nnen nachtr\u00e4glich nicht ge\u00e4ndert werden.");
		addLabelWithComponentRow(UIText.DE("Standardkonsolidierungseinheit:"), dimensionElementField, FormAlignment.WEST, true);
		addComponentRow(2, 1, LNLabel.createCaption(consolidationDimensionHint), FormAlignment.WEST, true);
		addLabelWithComponentRow(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelNameWithColon(), dimensionKeyLabel, FormAlignment.WEST, true);
		addLabelWithComponentRow(UIText.DE("Beginn des Wirtschaftsjahrs:"), firstMonthSelectionField, FormAlignment.WEST, true);
		addLabelWithComponentRow(UIText.DE("Standardw\u00e4hrung:"), currencySelectionField, FormAlignment.WEST, true);
		if (hasMultipleLedgers())
		{
			addLabelWithComponentRow(UIText.DE("Hauptbuch:"), ledgerSelectionField, FormAlignment.WEST, true);
		}
		addComponentRow(2, 1, LNLabel.createCaption(editHint), FormAlignment.WEST, true);
	}

	/**
	 * The dimension is the element node's parent, so choosing an element fixes its dimension.
	 * Writing through valueModel.set fires a change for this key, which the bound label receives.
	 */
	private void updateDimensionKey(TreeDataNode consolidationDimensionElement) {
		valueModel.set(CONSOLIDATION_DIMENSION_KEY, consolidationDimensionElement == null ? "-" : consolidationDimensionElement.getParent());
	}
	
	/**
	 * True only with two or more general ledgers; with one or none, the ledger row is left out.
	 */
	private boolean hasMultipleLedgers()
	{
		return StatisticsUtil.createLedgerList(StatisticsUtil.LedgerFinancialPositionModelType.GENERAL_LEDGER).size() > 1;
	}

	/**
	 * Minimal panel model over a HashMap: set stores the value and then calls firePropertyChange
	 * for that key, and get returns null for keys never set.
	 */
	private static class ValueMap extends AbstractPanelModel {
    	final Map<String, Object> values = new HashMap<>();

        @Override
        public final void set(String key, Object value) {
            values.put(key, value);
            firePropertyChange(key);
        }

        @Override
        public final Object get(String key) {
            return values.get(key);
        }
    }

}
