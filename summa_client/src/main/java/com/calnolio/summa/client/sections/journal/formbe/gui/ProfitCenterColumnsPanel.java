/*
 * Lets the user choose whether the account and partner columns of the profit center form are
 * always shown. It writes each checkbox change into the form's ProfitCenterFormParameter and then
 * calls columnConfigChanged on its view context. Form state is read once at construction from
 * "KEY_FORM" in the section model. activate only refreshes editability, so there is nothing to
 * undo in deactivate.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.ProfitCenterForm;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormParameter;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import ln.base_data.i18n.UIText;

/**
* Provides the visible column settings for the profit center form view.
*/
final class ProfitCenterColumnsPanel extends ActivatableInnerFormPanel {
	
	private final LNLabel columnsLabel = LNLabel.createCaption(UIText.DE("Sichtbare Spalten:"));
	
	private final LNCheckBox accountCheckBox = new LNCheckBox(UIText.DE("Konto/Position"));
	private final LNCheckBox partnerCheckBox = new LNCheckBox(UIText.DE("Partner"));
	
	/**
	 * Assigned in loadFromModel, which the constructor runs right after initUI.
	 */
	private FormViewContext viewContext;
	private ProfitCenterFormParameter profitCenterFormParameter;
	private DPSectionModel sectionModel;
	
	ProfitCenterColumnsPanel(DPSectionModel sectionModel) {
		this.sectionModel = sectionModel;
		// initUI attaches itemListener before loadFromModel calls setSelected, so loadFromModel
		// must assign the parameter and view context first, because selecting a box can already
		// fire the listener.
		initUI();
		loadFromModel();
	}
	
	@Override
	protected void activate() {
		updateUsable();
	}
	
	@Override
	protected void deactivate() {
	}
	
	protected void initUI() {
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		// Without user-defined partners, the partner box is hidden and also left out of the
		// layout.
		partnerCheckBox.setVisible(DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner());
		layout.add(0, 0, columnsLabel, FormAlignment.LABEL_WEST);
		layout.add(1, 0, accountCheckBox, FormAlignment.WEST);
		if(DimensionAccess.getInstance().hasUserDefinedLegalEntityPartner()) {
			layout.add(1, 1, partnerCheckBox, FormAlignment.WEST);
		}
		layout.addColumnToFillIfSpaceAvailable(1);
		accountCheckBox.addItemListener(itemListener);
		partnerCheckBox.addItemListener(itemListener);
	}

	private void loadFromModel() {
		ProfitCenterForm form = (ProfitCenterForm)sectionModel.get("KEY_FORM");
		profitCenterFormParameter = form.getProfitCenterFormData().getProfitCenterFormParameter();
		viewContext = form.getFormContext();
		accountCheckBox.setSelected(profitCenterFormParameter.isShowAccountParameterAllways());
		partnerCheckBox.setSelected(profitCenterFormParameter.isShowLegalEntityPartner());
	}

	private void updateUsable() {
		// Edit mode is read only when the panel is activated; there is no listener for later
		// changes.
		accountCheckBox.setUsable(viewContext.isEditMode());
		partnerCheckBox.setUsable(viewContext.isEditMode());
	}
	
	private ItemListener itemListener = new ItemListener() {
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Events from either box write its state into the parameter; columnConfigChanged is
			// called for every event, whatever its source.
			if(e.getSource() == accountCheckBox) {
				profitCenterFormParameter.setShowAccountParameterAllways(accountCheckBox.isSelected());
			} else if(e.getSource() == partnerCheckBox) {
				profitCenterFormParameter.setShowLegalEntityPartner(partnerCheckBox.isSelected());
			}
			viewContext.columnConfigChanged();
		}
	};
	
}
