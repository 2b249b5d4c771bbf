/*
 * Lets the user set the period form's profit center mode (2 = one element for the whole form, 1 =
 * chosen per row) and which columns are always shown, storing both in the PeriodFormParameter of
 * the form kept under "KEY_FORM" in the section model. User actions write into that parameter and
 * then notify the view context. While the panel is active, it also reacts to view context property
 * changes, partner and financial area data model events and form structure changes by recomputing
 * widget state. activate and deactivate must be paired, since each listener added in one is
 * removed in the other.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.formbe.FormChangeListener;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.dependent.DependentPeriodFormBlock;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Provides a panel for profit center and column settings in the period form view.
 */
final class PeriodProfitCenterPanel extends ActivatableInnerFormPanel {
	
	/**
	 * Caption text is empty at construction and is filled in by updateElementLabel.
	 */
	private final LNLabel elementLabel = LNLabel.createCaption(Text.NIL);
	
	/**
	 * Both radio buttons report selection changes to modeListener, and buildLayout groups them so
	 * only one is selected.
	 */
	private final LNRadioButton globalModeButton = new LNRadioButton(UIText.DE("global für das ganze Formular auswählen"));
	private final LNRadioButton individualModeButton = new LNRadioButton(UIText.DE("individuell je Zeile wählbar"));
	
	/**
	 * Shares grid cell (1,0) with globalModeButton; updateModeControls never shows both, because
	 * this one is visible only when the financial area has no profit centers.
	 */
	private final LNCheckBox baseElementCheckBox = new LNCheckBox(UIText.DE("anderes Organisationselement als Basis wählen"));
	private final LNCheckBox accountCheckBox = new LNCheckBox(UIText.DE("Konto/Position"));
	private final LNCheckBox partnerCheckBox = new LNCheckBox(UIText.DE("Partner"));
	/**
	 * Text is replaced in updateProfitCenterCheckBox by the financial area's singular unit label.
	 */
	private final LNCheckBox profitCenterCheckBox = new LNCheckBox(Text.NIL);
	
	private final DPSectionModel sectionModel;
	
	/**
	 * Only widgets and listeners are wired here; form state is first read in activate.
	 */
	PeriodProfitCenterPanel(DPSectionModel sectionModel) {
		this.sectionModel = sectionModel;
		
		buildLayout();
	}

	@Override
	protected void activate() {
		updateAll();
		updateUsable();
		getViewContext().getPropertyChangeFacade().addPropertyChangeListener("columnConfig", propertyListener);
		getViewContext().getPropertyChangeFacade().addPropertyChangeListener("isEditMode", propertyListener);
		getViewContext().getPropertyChangeFacade().addPropertyChangeListener("profitCenterMode", propertyListener);
		
		DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), partnerModelListener);
		DataModelAccess.addDataModelListener(ConsolidatableElementClientUtil.getFinancialAreaModel(getFinancialArea()), financialAreaModelListener);
		getPeriodForm().addFormChangeListener(formChangeListener);
	}
	
	@Override
	protected void deactivate() {
		getViewContext().getPropertyChangeFacade().removePropertyChangeListener("columnConfig", propertyListener);
		getViewContext().getPropertyChangeFacade().removePropertyChangeListener("isEditMode", propertyListener);
		getViewContext().getPropertyChangeFacade().removePropertyChangeListener("profitCenterMode", propertyListener);
		
		DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), partnerModelListener);
		DataModelAccess.removeDataModelListener(ConsolidatableElementClientUtil.getFinancialAreaModel(getFinancialArea()), financialAreaModelListener);
		getPeriodForm().removeFormChangeListener(formChangeListener);
	}

	private FinancialAreaTreeDataNode getFinancialArea() {
		// The section model entry must be a FinancialAreaTreeDataNode, otherwise the cast throws
		// ClassCastException.
		return (FinancialAreaTreeDataNode) sectionModel.get("financialArea");
	}

	private PeriodForm getPeriodForm() {
		return (PeriodForm) sectionModel.get("KEY_FORM");
	}
	
	private PeriodFormParameter getPeriodFormParameter() {
		return getPeriodForm().getPeriodFormData().getPeriodFormParameter();
	}
	
	private PeriodFormViewContext getViewContext() {
		return getPeriodForm().getViewContext();
	}
	
	// mode 2: one profit center for the whole form
	private boolean isGlobalMode() {
		return getPeriodFormParameter().getProfitCenterMode() == 2;
	}

	// mode 1: profit center selectable per row
	private boolean isIndividualMode() {
		return getPeriodFormParameter().getProfitCenterMode() == 1;
	}
	
	private void setProfitCenterMode(byte mode) {
		// The view context is notified only when the parameter setter returns true, so repeated
		// calls with the same mode stay silent.
		if(getPeriodFormParameter().setProfitCenterMode(mode)) {
			getViewContext().profitCenterModeChanged();
		}
	}
	
	private boolean isParameterAlwaysShown(String param) {
		return getPeriodFormParameter().getShowParamterAllwaysSet().contains(param);
	}
	

	private void setParameterAlwaysShown(String param, boolean value) {
		if(value) {
			getPeriodFormParameter().addShowParameterAllways(param);
		} else {
			getPeriodFormParameter().removeShowParameterAllways(param);
		}
		// Notifies on every call, even if the parameter set already had that value.
		getViewContext().columnConfigChanged();
	}
	
	private void updateAll() {
		updateModeControls();
		updateElementLabel();
		updateColumnSelection();
	}
	
	private void updateColumnSelection() {
		accountCheckBox.setSelected(isParameterAlwaysShown("account"));
		updatePartnerCheckBox();
		updateProfitCenterCheckBox();
	}
	
	private void updateModeControls() {
		// Visibility cases: with profit centers, both radio buttons show and the base box hides.
		// With none but a dependent block, only the base box shows. With neither, all three hide.
		// The base box is ticked exactly in mode 1.
		baseElementCheckBox.setSelected(isIndividualMode());
		globalModeButton.setSelected(isGlobalMode());
		individualModeButton.setSelected(isIndividualMode());
		final boolean hasProfitCenters=hasProfitCenters();
		globalModeButton.setVisible(hasProfitCenters);
		individualModeButton.setVisible(hasProfitCenters);
		baseElementCheckBox.setVisible(!hasProfitCenters && hasDependentFormBlock());
	}

	private void updateProfitCenterCheckBox() {
		profitCenterCheckBox.setSelected(isParameterAlwaysShown("profitCenter"));
		final boolean hasProfitCenters=hasProfitCenters();
		// Shown only in mode 1 and only if profit centers or a dependent block exist; in mode 2 a
		// per-row column is not offered.
		profitCenterCheckBox.setVisible((hasProfitCenters || hasDependentFormBlock()) && isIndividualMode());
		profitCenterCheckBox.setText(ConsolidatableElementClientUtil.getLabel(getViewContext().getFinancialArea(), ConsolidatableElementClientUtil.Numerus.SINGULAR, ConsolidatableElementClientUtil.Financial.UNIT, ConsolidatableElementClientUtil.Colon.WITHOUT_COLON));
	}
	
	private void updatePartnerCheckBox() {
		partnerCheckBox.setSelected(isParameterAlwaysShown("legalEntityPartner"));
		partnerCheckBox.setVisible(DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner());
	}
	
	private void updateElementLabel() {
		final boolean hasProfitCenters = hasProfitCenters();
		elementLabel.setVisible(hasProfitCenters||hasDependentFormBlock());
		// With profit centers, the label is the area's plural unit label with colon; otherwise a
		// fixed caption is used.
		final UIName labelName=hasProfitCenters
			? ConsolidatableElementClientUtil.getLabel(getViewContext().getFinancialArea(), ConsolidatableElementClientUtil.Numerus.PLURAL, ConsolidatableElementClientUtil.Financial.UNIT, ConsolidatableElementClientUtil.Colon.WITH_COLON)
			: UIName.DE("Organisationselement:");
		elementLabel.setText(labelName);
	}
	
	private void updateUsable() {
		// All six controls become usable or read-only together, following the view context's edit
		// mode.
		boolean editMode = getViewContext().isEditMode();
		globalModeButton.setUsable(editMode);
		individualModeButton.setUsable(editMode);
		baseElementCheckBox.setUsable(editMode);
		accountCheckBox.setUsable(editMode);
		partnerCheckBox.setUsable(editMode);
		profitCenterCheckBox.setUsable(editMode);
	}

	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Only the three names registered in activate are expected; any other name throws
			// IllegalStateException.
			if(Util.equals(evt.getPropertyName(), "columnConfig")) {
				updateColumnSelection();
			} else if(Util.equals(evt.getPropertyName(), "profitCenterMode")) {
				updateModeControls();
				updateProfitCenterCheckBox();
				// Mode 1 clears a form-wide profit center; any other mode fills an empty one with
				// the view context's financial area. Example: switching 1 to 2 with no profit
				// center set stores the area and calls profitCenterChanged. Switching 2 to 1 with
				// one set stores null.
				if(isIndividualMode()) {
					if(getPeriodFormParameter().getProfitCenter()!=null) {
						getPeriodFormParameter().setProfitCenter(null);
						getViewContext().profitCenterChanged();
					}
				} else if(getPeriodFormParameter().getProfitCenter()==null) {
					getPeriodFormParameter().setProfitCenter(getViewContext().getFinancialArea());
					getViewContext().profitCenterChanged();
				}
			} else if(Util.equals(evt.getPropertyName(), "isEditMode")) {
				updateUsable();
			} else {
				throw new IllegalStateException("snh: unknown property: " + evt.getPropertyName());
			}
		}
	};
	
	private final ActionListener checkBoxListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if(e.getSource() == accountCheckBox) {
				setParameterAlwaysShown("account", accountCheckBox.isSelected());
			} else if(e.getSource() == partnerCheckBox) {
				setParameterAlwaysShown("legalEntityPartner", partnerCheckBox.isSelected());
			} else if(e.getSource() == profitCenterCheckBox) {
				setParameterAlwaysShown("profitCenter", profitCenterCheckBox.isSelected());
			} else if(e.getSource() == baseElementCheckBox) {
				// Ticked means mode 1 (per row); unticked means mode 2 (whole form).
				setProfitCenterMode(baseElementCheckBox.isSelected() ? (byte) 1 : (byte) 2);
			} else {
				throw new IllegalStateException("snh: unsupported source: " + e.getSource());
			}
		}
	};

	private final PropertyChangeListener modeListener  = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Fires for selection changes on both buttons; the mode is always derived from
			// globalModeButton, and setProfitCenterMode drops calls that change nothing.
			final byte mode = globalModeButton.isSelected() ? (byte) 2 : (byte) 1;
			setProfitCenterMode(mode);
		}
	};
	
	private final DataModelListener partnerModelListener = new DataModelListener() {
		@Override
		public void dataModelChanged(DataModelEvent dme) {
			// Only action types 11 and 12 refresh the partner box; other events are ignored.
			if(dme.getActionType() == 11
					|| dme.getActionType() == 12) {
				updatePartnerCheckBox();
			}
		}
	};
	
	private final DataModelListener financialAreaModelListener = new DataModelListener() {
		@Override
		public void dataModelChanged(DataModelEvent dme) {
			// Financial area changes can change hasProfitCenters, so mode controls, profit center
			// box and label are recomputed; the column selection is not.
			updateModeControls();
			updateProfitCenterCheckBox();
			updateElementLabel();
		}
	};

	private final FormChangeListener formChangeListener = new FormChangeListener() {
		@Override
		public void formDataChanged() {}
		
		@Override
		public void formStructureChanged() {
			updateModeControls();
			updateProfitCenterCheckBox();
			updateElementLabel();
		}
		
		@Override
		public void formPanelChanged() {}
		
		@Override
		public void formButtonBarChanged() {}
	};

	private void buildLayout() {
		this.globalModeButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", modeListener);
		this.individualModeButton.getPropertyChangeFacade().addPropertyChangeListener("property/selection", modeListener);
		this.baseElementCheckBox.addActionListener(checkBoxListener);
		this.accountCheckBox.addActionListener(checkBoxListener);
		this.partnerCheckBox.addActionListener(checkBoxListener);
		this.profitCenterCheckBox.addActionListener(checkBoxListener);
		
		// The ButtonGroup keeps the two radio buttons mutually exclusive.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(globalModeButton);
		buttonGroup.add(individualModeButton);
		
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		// Column 0 holds captions and column 1 holds controls; column 1 takes any extra width.
		layout.add(0, 0, elementLabel, FormPanel.LABEL_WEST);
		layout.add(1, 0, globalModeButton, FormPanel.WEST);
		layout.add(1, 0, baseElementCheckBox, FormPanel.WEST);
		layout.add(1, 1, individualModeButton, FormPanel.WEST);
		layout.setVerticalGapBefore(individualModeButton, FormGap.NO_GAP);
		
		layout.add(0, 2, LNLabel.createCaption(UIText.DE("Sichtbare Spalten:")), FormPanel.LABEL_WEST);
		layout.add(1, 2, accountCheckBox, FormPanel.WEST);
		// The partner row is laid out only if partners exist when the panel is built;
		// updatePartnerCheckBox later only toggles visibility.
		if(DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner()) {
			layout.add(1, 3, partnerCheckBox, FormPanel.WEST);
		}
		layout.add(1, 4, profitCenterCheckBox, FormPanel.WEST);
		
		layout.setVerticalGapBefore(accountCheckBox, FormGap.MINOR_GAP);
		layout.addColumnToFillIfSpaceAvailable(1);
	}
	
	private boolean hasProfitCenters() {
		// Queried from DimensionAccess on every call, and called several times per refresh.
		return DimensionAccess.getInstance().readHasFinancialAreaProfitCenters(getViewContext().getFinancialArea());
	}

	private boolean hasDependentFormBlock() {
		// Returns true at the first DependentPeriodFormBlock; an empty block list gives false.
		for (FormBlock block : getPeriodForm().getBlockList()) {
			if(block instanceof DependentPeriodFormBlock) {
				return true;
			}
		}
		return false;
	}
}
