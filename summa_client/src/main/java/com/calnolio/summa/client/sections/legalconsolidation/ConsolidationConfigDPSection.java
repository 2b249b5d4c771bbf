/*
 * Abstract detail section for a consolidation configuration element. It shows a collapsible
 * general form (type, name, business unit, base and target valuation level, plus subclass rows)
 * above a subclass-supplied tab manager. initGUI creates the tab manager, which initDPSection,
 * activate and deactivate then use. While the section is active, a listener on the parent
 * consolidation circle keys decides whether the business unit field or an explanatory label is
 * shown.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.accountingarea.AccountingAreaSelectionFieldConfig;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionField;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.Util;

/**
 * Describes a section that works on a consolidation configuration element.
 */
public abstract class ConsolidationConfigDPSection extends NonScrollingDPSection {
	private final FormPanel generalFormPanel = new FormPanel(UIText.DE("Allgemein"), true);
	private final PanelTypeLabel typeLabel = PanelTypeLabel.createForElementConfiguration();
	private final PanelDataField nameField = new PanelDataField(context, Name.TYPE);
	/**
	 * Placed in the same cell as businessUnitField. updateBusinessUnitState makes exactly one of
	 * the two visible.
	 */
	private final LNLabel businessUnitInfoLabel = new LNLabel();
	private final AccountingAreaSelectionField businessUnitField = new AccountingAreaSelectionField();
	private final ValuationLevelSelectionField baseValuationLevelField = new ValuationLevelSelectionField();
	private final ValuationLevelSelectionField targetValuationLevelField = new ValuationLevelSelectionField();

	/**
	 * Keys into the section model. The two parent keys are only read in this class and are watched
	 * while the section is active.
	 */
	private static final String targetValuationLevelKey = "targetValuationLevel";
	private static final String baseValuationLevelKey = "baseValuationLevel";
	private static final String businessUnitKey = "businessUnit";
	private static final String parentConsCircleBenKey = "parentConsCircleBen";
	private static final String parentCCBenProfitCentersKey = "parentCCBenProfitCenters";

	private DPSectionTabManager tabManager;
	/**
	 * Set by activate only if parent profit centers were found, so deactivate turns off only what
	 * activate turned on.
	 */
	private boolean businessUnitFieldActive;

	public Class getDPSectionModelClass() {
		return ConsolidationConfigDPSectionModel.class;
	}

	/**
	 * The returned string is passed to enableToggling on the general form panel.
	 */
	protected abstract String getToogleString();

	/**
	 * Receives the first free row index and must return the next free one. The returned row
	 * becomes the fill row: with the four base rows, it is called with 4, and returning 4
	 * unchanged makes that empty row absorb extra space.
	 */
	protected abstract int addAdditionalUI(FormPanel generalFormPanel, int rowIndex);

	protected abstract DPSectionTabManager createDPSectionTabManager();

	@Override
	public void initDPSection() {
		// The type label shows "typeDescription" keyed by "oidKey".
		typeLabel.setModelAndKey(model, "typeDescription", "oidKey");

		nameField.setModelAndKey(model, "name");
		businessUnitField.initSelectionField(AccountingAreaSelectionFieldConfig.BUSINESS_UNIT_OR_NULL, model, businessUnitKey);

		// The base level also accepts valuation level groups, while the target accepts only
		// levels. Both allow null.
		baseValuationLevelField.initSelectionField(valuationLevelConfigFor(true), model, baseValuationLevelKey);
		targetValuationLevelField.initSelectionField(valuationLevelConfigFor(false), model, targetValuationLevelKey);

		// tabManager is created in initGUI, which therefore has to run before this.
		tabManager.initDPSection(this);

	}

	@Override
	public void activate() {
		baseValuationLevelField.activate();
		targetValuationLevelField.activate();
		// Syncs the business unit row with the current parent before any listener is attached.
		updateBusinessUnitState();
		// The business unit field is activated only when the parent has profit centers. deactivate
		// deactivates it only if it was activated here.
		if (hasParentProfitCenters()) {
			businessUnitField.activate();
			businessUnitFieldActive = true;
		}
		// Listeners are removed first in deactivate, so parent changes made while inactive are
		// picked up by this initial update on the next activate.
		model.getPropertyChangeFacade().addPropertyChangeListener(parentConsCircleBenKey, parentChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener(parentCCBenProfitCentersKey, parentChangeListener);
		tabManager.activate();
	}

	@Override
	public void deactivate() {
		model.getPropertyChangeFacade().removePropertyChangeListener(parentConsCircleBenKey, parentChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener(parentCCBenProfitCentersKey, parentChangeListener);
		baseValuationLevelField.deactivate();
		targetValuationLevelField.deactivate();
		if (businessUnitFieldActive) {
			businessUnitField.deactivate();
			businessUnitFieldActive = false;
		}
		tabManager.deactivate();
	}

	@Override
	public Data getTitle() {
		return UIText.DE("Allgemein");
	}

	@Override
	public void setUsableComponents(boolean usable) {
		generalFormPanel.setUsable(usable);
		// tabManager is null until initGUI runs, and this check lets usability be set before that.
		if (tabManager != null) {
			tabManager.setUsable(usable);
		}
	}

	protected void initGUI() {
		tabManager = createDPSectionTabManager();
		tabManager.initUI();

		// Width 150 is a floor; height 0 places no vertical minimum.
		businessUnitField.setMinimumSize(new Dimension(150, 0));
		baseValuationLevelField.setMinimumSize(new Dimension(150, 0));
		targetValuationLevelField.setMinimumSize(new Dimension(150, 0));

		// Two label-and-field rows. Column 2 holds empty fillers that take spare width and may
		// shrink down to 20.
		InnerFormPanel vlevelPanel = new InnerFormPanel();
		FormLayout vlPanelLayout = FormLayout.createNoGap(vlevelPanel);
		vlPanelLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Basis:")), FormLayout.LABEL_WEST);
		vlPanelLayout.add(1, 0, baseValuationLevelField, FormLayout.WEST);
		vlPanelLayout.add(2, 0, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);

		vlPanelLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Buchen in:")), FormLayout.LABEL_WEST);
		vlPanelLayout.add(1, 1, targetValuationLevelField, FormLayout.WEST);
		vlPanelLayout.add(2, 1, new InnerFormPanel(), FormLayout.HORIZONTAL_FILL);

		vlPanelLayout.setVerticalGapBefore(targetValuationLevelField, FormGap.MINOR_GAP);

		vlPanelLayout.setHorizontalGapBefore(baseValuationLevelField, FormGap.MINOR_GAP);
		vlPanelLayout.setHorizontalGapBefore(targetValuationLevelField, FormGap.MINOR_GAP);
		// Adds the minor gap before column 1, the field column.
		vlPanelLayout.setHorizontalGapBefore(1, FormGap.MINOR_GAP);
		vlPanelLayout.addColumnToFillIfSpaceAvailable(2);
		vlPanelLayout.setColumnToCrunchIfNecessary(2, 20);

		generalFormPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
		int row = 0;
		generalFormPanel.add(0, row, LNLabel.createCaption(UIText.DE("Typ:")), FormLayout.LABEL_WEST);
		generalFormPanel.add(1, row, typeLabel, FormLayout.HORIZONTAL_FILL);

		row++;
		generalFormPanel.add(0, row, LNLabel.createCaption(UIText.DE("Name:")), FormLayout.LABEL_WEST);
		generalFormPanel.add(1, row, nameField, FormLayout.HORIZONTAL_FILL);

		row++;
		generalFormPanel.add(0, row, LNLabel.createCaption(AccountingAreaElementMetaData.BUSINESS_UNIT.getLabelNameWithColon()), FormLayout.LABEL_WEST);
		generalFormPanel.add(1, row, businessUnitInfoLabel, FormLayout.WEST);
		// Shares the cell with businessUnitInfoLabel; visibility decides which one appears.
		generalFormPanel.add(1, row, businessUnitField, FormLayout.WEST);

		row++;
		generalFormPanel.add(0, row, LNLabel.createCaption(UIText.DE("Bewertungsebene:")), FormLayout.LABEL_WEST);
		generalFormPanel.add(1, row, vlevelPanel, FormLayout.HORIZONTAL_FILL);
		row++;
		row = addAdditionalUI(generalFormPanel, row);

		generalFormPanel.addColToFillIfSpaceAvailable(1);
		generalFormPanel.setColToCrunchIfNecessary(1, 20);
		// The row returned by addAdditionalUI stretches vertically.
		generalFormPanel.addRowToFillIfSpaceAvailable(row);
		generalFormPanel.enableToggling(getToogleString());

		// The general panel can shrink to 20 and the tab manager row to 30 when space is short.
		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addCrunchableRow(generalFormPanel, 20);
		layout.addRow(tabManager.getUIComponent());
		layout.setCrunchableRow(tabManager.getUIComponent(), 30);

	}

	/**
	 * Null-safe: no parent yields false. This reads the node's own hasProfitCenters, while the
	 * field's visibility uses the parentCCBenProfitCenters flag instead.
	 */
	private boolean hasParentProfitCenters() {
		return model.get(parentConsCircleBenKey) != null
			&& ((AccountingAreaTreeDataNode) model.get(parentConsCircleBenKey)).hasProfitCenters();
	}

	private void updateBusinessUnitState() {
		// There are three outcomes: no parent gives a label saying no accounting area was chosen;
		// a parent with the flag true shows the field; a parent with the flag false gives a label
		// saying it has no cost centers.
		AccountingAreaTreeDataNode parentNode = (AccountingAreaTreeDataNode) model.get(parentConsCircleBenKey);

		// The root is passed on even when null, before visibility is decided.
		businessUnitField.setRootConsolidatable(parentNode);
		if (parentNode == null) {
			businessUnitInfoLabel.setVisible(true);
			businessUnitField.setVisible(false);
			businessUnitInfoLabel.setText(
				UIText.DE(
					"Es wurde im zugehörigen Konsolidierungskreis noch kein Buchungskreis für " +
					"Konsolidierungsbuchungen gewählt."));
		} else {
			// Unboxed, so the model must hold a Boolean here whenever a parent is set.
			if ((Boolean) model.get(parentCCBenProfitCentersKey)) {
				businessUnitInfoLabel.setVisible(false);
				businessUnitField.setVisible(true);
			} else {
				businessUnitInfoLabel.setVisible(true);
				businessUnitField.setVisible(false);
				businessUnitInfoLabel.setText(
					UIText.DE(
						"Der im zugehörigen Konsolidierungskreis gewählte Buchungskreis für Konsolidierungsbuchungen " +
							"verfügt über keine Kostenstellen."));
			}
		}
	}

	private final PropertyChangeListener parentChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Registered only for these two keys; any other property name throws
			// IllegalStateException.
			if (Util.equals(evt.getPropertyName(), parentConsCircleBenKey)
				|| Util.equals(evt.getPropertyName(), parentCCBenProfitCentersKey)) {
				updateBusinessUnitState();
			} else {
				throw new IllegalStateException("snh: " + evt.getPropertyName());
			}
		}
	};

	/**
	 * true selects levels and groups (or null), false selects levels only (or null).
	 */
	private ValuationLevelSelectionFieldConfig valuationLevelConfigFor(final boolean isBaseValuationLevel) {
		if (isBaseValuationLevel) {
			return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_AND_GROUPS_OR_NULL;
		}

		return ValuationLevelSelectionFieldConfig.VALUATION_LEVEL_OR_NULL;
	}
}
