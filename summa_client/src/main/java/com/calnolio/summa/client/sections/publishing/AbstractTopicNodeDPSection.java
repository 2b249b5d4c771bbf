/*
 * Detail panel section for a topic node, whose form widgets are bound to keys of the section model
 * and placed by the subclass's general panel above a content tab and a usages tab. The tab manager
 * is built in the constructor. initDPSection binds the widgets, asks the subclass for the form
 * panel, initialises the tabs and lays out form and tabs. While active, the section listens for
 * changes to setHelpID and lastUpdateString and calls the subclass's updateShownComponents on each
 * change, and also once on activation. deactivate removes both listeners again, so activate and
 * deactivate must be called in pairs to avoid double registration.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.panelwidgets.PanelLabel;
import com.calnolio.lisa.panelwidgets.PanelStringField;
import com.calnolio.lisa.panelwidgets.PanelTypeLabel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.summa.shared.publishing.PublishingState;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.text.Name;

public abstract class AbstractTopicNodeDPSection extends NonScrollingDPSection {

	/**
	 * Set only in initDPSection; setUsableComponents and layoutComponents need it to be non-null.
	 */
	private FormPanel formPanel;
	private final DPSectionTabManager tabManager;

	protected final PanelTypeLabel panelTypeLabel = PanelTypeLabel.createForElementConfiguration();
	protected final PanelDataField nameLabel = new PanelDataField(context, Name.TYPE);
	protected final PanelCheckBox helpIDCheckBox = new PanelCheckBox();
	protected final PanelStringField helpIDStringField = new PanelStringField();
	protected final SelectionField stateSelectionField = new ListSelectionField();
	protected final PanelLabel lastUpdateLabel = new PanelLabel();

	public AbstractTopicNodeDPSection() {
		tabManager = createTabManager();
	}

	@SuppressWarnings("rawtypes")
	public Class getDPSectionModelClass() {
		return DefaultDPSectionModel.class;
	}

	/**
	 * Requires initDPSection to have run, since formPanel is null before that.
	 */
	@Override
	public void setUsableComponents(boolean isUsable) {
		formPanel.setUsable(isUsable);
		tabManager.setUsable(isUsable);
	}

	@Override
	public void initDPSection() {
		// The type label reads two keys, key_type and oid.
		panelTypeLabel.setModelAndKey(getDPSectionModel(), "key_type", "oid");
		nameLabel.setModelAndKey(getDPSectionModel(), "name");
		helpIDCheckBox.setModelAndKey(getDPSectionModel(), "setHelpID");
		helpIDStringField.setModelAndKey(getDPSectionModel(), "helpID");

		// The state combo box writes the chosen PublishingState to the topicState key and offers
		// every PublishingState value.
		PanelComboBoxModel panelComboBoxModel = new PanelComboBoxModel(model, "topicState");
		panelComboBoxModel.setItemList(PublishingState.values());
		stateSelectionField.setLNComboBoxModel(panelComboBoxModel);

		lastUpdateLabel.setModelAndKey(getDPSectionModel(), "lastUpdateString");

		// Created after the bindings above, so the subclass can place widgets that are already
		// bound.
		formPanel = createGeneralPanel();
		tabManager.initDPSection(this);
		layoutComponents();
	}

	@Override
	public void activate() {
		tabManager.activate();
		stateSelectionField.activate();

		model.getPropertyChangeFacade().addPropertyChangeListener("setHelpID", propertyChangeListener);
		model.getPropertyChangeFacade().addPropertyChangeListener("lastUpdateString", propertyChangeListener);

		// Brings the shown components in line with the current model before any change event
		// arrives.
		updateShownComponents();
	}

	@Override
	public void deactivate() {
		tabManager.deactivate();
		stateSelectionField.deactivate();

		model.getPropertyChangeFacade().removePropertyChangeListener("setHelpID", propertyChangeListener);
		model.getPropertyChangeFacade().removePropertyChangeListener("lastUpdateString", propertyChangeListener);
	}

	/**
	 * Shared by both property registrations, so removing it by the same instance undoes both.
	 */
	protected PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateShownComponents();
		}
	};
	
	protected abstract FormPanel createGeneralPanel();
	
	/**
	 * Called on activation and on each change of setHelpID or lastUpdateString.
	 */
	protected abstract void updateShownComponents();

	private DPSectionTabManager createTabManager() {
		// The topic content tab is the main tab; the usages tab is the only extra tab.
		return new DPSectionTabManager(new TopicNodeContentDPSectionTab(), new DPSectionTab[] { new UsagesTab() });
	}

	private void layoutComponents() {
		tabManager.initUI();

		VerticalFormFlowLayout layout = VerticalFormFlowLayout.createForDetailPanel(this);
		layout.addRow(formPanel);
		layout.addRow(tabManager.getUIComponent());
	}

}
