package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * An account selection field that shows a hint about restricted access instead of the field when the
 * property in the panel model is set but no account is selected and the field is not usable.
 */
public final class PermissionAwareAccountSelectionField extends InnerFormPanel {

	private final AccountSelectionField accountSelectionField;
	private final PanelModel panelModel;
	private final String propertyName;

	private final LNLabel captionLabel = LNLabel.createCaption(UIText.DE("Die Zugriffsrechte auf das Element sind eingeschränkt"));

	/**
	 * The listener is kept in a field so deactivate removes the same instance that activate added.
	 */
	private final PropertyChangeListener propertyChangeListener = evt -> refreshVisibility();

	/**
	 * Starts as false, so until setUsable(true) the hint shows whenever the property is set and
	 * nothing is selected.
	 */
	private boolean usable;


	/**
	 * Instantiates a new PermissionAwareAccountSelectionField.
	 *
	 * @param accountSelectionField the AccountSelectionField which is shown
	 * @param panelModel            the PanelModel in which the AccountSelectionField is placed in
	 * @param propertyName          the property to listen at
	 */
	public PermissionAwareAccountSelectionField(@NotNull AccountSelectionField accountSelectionField,
	                                            @NotNull PanelModel panelModel,
	                                            @NotNull String propertyName) {
		this.accountSelectionField = accountSelectionField;
		this.panelModel = panelModel;
		this.propertyName = propertyName;

		buildLayout();
	}

	/**
	 * The first refresh sets the initial state, since no change event has arrived yet.
	 */
	public void activate() {
		// react on changes in order to update
		refreshVisibility();

		panelModel.getPropertyChangeFacade().addPropertyChangeListener(propertyName, propertyChangeListener);
		accountSelectionField.getLNComboBoxModel().getPropertyChangeFacade()
				.addPropertyChangeListener("selectionChanged", propertyChangeListener);
	}

	public void deactivate() {
		panelModel.getPropertyChangeFacade().removePropertyChangeListener(propertyName, propertyChangeListener);
		accountSelectionField.getLNComboBoxModel().getPropertyChangeFacade()
				.removePropertyChangeListener("selectionChanged", propertyChangeListener);
	}

	public void setUsable(boolean usable) {
		this.usable = usable;
		refreshVisibility();
	}

	/**
	 * The caption and the field share cell 0,0. refreshVisibility keeps exactly one of them
	 * visible.
	 */
	private void buildLayout() {
		FormLayout layout = FormLayout.createEmbeddedDefault(this);
		layout.add(0, 0, captionLabel);
		layout.add(0, 0, accountSelectionField);
	}

	private void refreshVisibility() {
		Object value = panelModel.get(propertyName);
		Object selectedItem = accountSelectionField.getSelectedItem();

		// The hint shows only for usable=false, property set and no selected item. For example,
		// usable=true always shows the field.
		boolean showCaption = !usable && ((selectedItem == null) && (value != null));

		accountSelectionField.setVisible(!showCaption);
		captionLabel.setVisible(showCaption);
	}
}
