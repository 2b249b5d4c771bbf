/*
 * Lets the user pick a transaction category for a position or account and shows hints about where
 * the category comes from. initDPSection binds the selection field to the model's
 * "transactionCategory" and registers one listener for both "transactionCategoryChoosable" and
 * "saldoSwitchActivated". Each change reruns updateVisibility. The field is started and stopped
 * with the tab's activate and deactivate.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionField;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

final class TransactionTypePropertyTab extends ValueHolderPropertyDPSectionTab {

	private final TransactionTypeSelectionField transactionTypeField;
	private final LNLabel categoryHintLabel;
	private final MultiLineLabel categoryDescriptionLabel;

	private final PropertyChangeListener choosableListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// The listener is registered under two property names, so it checks the name before
			// acting.
			if (event.getPropertyName().equals("transactionCategoryChoosable") ||
					event.getPropertyName().equals("saldoSwitchActivated")) {
				updateVisibility();
			}
		}
	};

	TransactionTypePropertyTab() {
		super(UIText.DE("Bewegungsarten"));
		transactionTypeField = new TransactionTypeSelectionField();
		categoryHintLabel = new LNLabel(UIText.DE("Die Bewegungsartenkategorie ergibt sich aus der übergeordneten Position."));
		categoryDescriptionLabel = new MultiLineLabel(UIText.DE("Sämtliche Positionen und Konten, die unterhalb dieser Position eingeordnet sind, gehören zu folgender Kategorie:"));
	}

	@Override
	public boolean shouldSetUsable(Usable element, boolean usable) {
		// For the selection field on a position or account model, usability also requires the
		// choosable flag to be present and true; every other element and model gets the requested
		// value unchanged.
		if (element == transactionTypeField && (getModel() instanceof PositionPropertiesDPSectionModel || getModel() instanceof AccountPropertiesDPSectionModel)) {
			return usable && getModel().get("transactionCategoryChoosable") != null &&
					(Boolean) getModel().get("transactionCategoryChoosable");
		}
		return usable;
	}

	@Override
	protected void initUI() {
		InnerFormPanel p = new InnerFormPanel();
		VerticalFormFlowLayout.createForRadioButtons(p)
				.addRow(transactionTypeField);
		categoryDescriptionLabel.setFakePreferredSize(true, false);

		add(0, 0, categoryHintLabel, FormPanel.WEST);
		add(0, 1, categoryDescriptionLabel, FormPanel.HORIZONTAL_FILL);
		add(0, 2, p, FormPanel.WEST);

		addColToFillIfSpaceAvailable(0);
		setColToCrunchIfNecessary(0, 250);
	}

	@Override
	protected void initDPSection(DPSection dPSection) {
		super.initDPSection(dPSection);
		transactionTypeField.initSelectionField(TransactionTypeSelectionFieldConfig.TRANSACTION_CATEGORIES_ONLY, getModel(), "transactionCategory");
		getModel().getPropertyChangeFacade().addPropertyChangeListener("transactionCategoryChoosable", choosableListener);
		getModel().getPropertyChangeFacade().addPropertyChangeListener("saldoSwitchActivated", choosableListener);
		// Runs once at binding so the labels match the model before any change event.
		updateVisibility();
	}

	@Override
	protected void activate() {
		transactionTypeField.activate();
	}

	@Override
	protected void deactivate() {
		transactionTypeField.deactivate();
	}

	private void updateVisibility() {
		// Example: choosable TRUE and saldo switch false give activated true, so on a position
		// model the hint hides and the description shows. On an account model the hint always
		// shows and the description never does.
		boolean activated = Util.equals(getModel().get("transactionCategoryChoosable"), Boolean.TRUE)
				& !(Boolean) getModel().get("saldoSwitchActivated");
		categoryHintLabel.setVisible(!activated || getModel() instanceof AccountPropertiesDPSectionModel);
		categoryDescriptionLabel.setVisible(activated && !(getModel() instanceof AccountPropertiesDPSectionModel));
	}
}
