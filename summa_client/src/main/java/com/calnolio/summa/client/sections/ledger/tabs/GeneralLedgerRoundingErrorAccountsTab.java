/*
 * Detail panel tab for choosing two rounding-error accounts of a general ledger, one for
 * proportional consolidation and one for currency translation, each bound to its own section model
 * key. A listener added in initDPSection re-evaluates the tab's visibility on every model change.
 * Each activation re-initialises both account fields against the ledger's current oid and then
 * activates them.
 */
package com.calnolio.summa.client.sections.ledger.tabs;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;

public class GeneralLedgerRoundingErrorAccountsTab extends DPSectionTab {

	private DPSectionModel sectionModel;
	private final AccountSelectionField currencyRoundingErrorField = new AccountSelectionField();
	private final AccountSelectionField consolidationRoundingErrorField = new AccountSelectionField();
	/**
	 * The view config is supplied by the constructor's caller and reused for both account fields.
	 */
	private final ClarkAppFrameViewConfig appFrameViewConfig;

	public GeneralLedgerRoundingErrorAccountsTab(ClarkAppFrameViewConfig viewConfig) {
		super(UIName.DE("Rundungsfehler"));
		this.appFrameViewConfig = viewConfig;
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		sectionModel = dpSection.getDPSectionModel();
		// The listener is registered without a property name, so any change to the section model
		// re-checks debitEqualsCredit.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent ev) {
				updateVisibility();
			}
		});
	}

	/**
	 * Both fields are limited to accounts of the ledger identified by the model's oid and
	 * validated as currency-bookable. Only the target model key differs between them.
	 */
	private void initAccountFields() {
		currencyRoundingErrorField.initSelectionField(
				appFrameViewConfig,
				AccountSelectionFieldConfig.create(new long[] { (Long) sectionModel.get("oid") }, true, false),
				AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsValidator(),
				sectionModel,
				"currencyRoundingErrorAccount");
		consolidationRoundingErrorField.initSelectionField(
				appFrameViewConfig,
				AccountSelectionFieldConfig.create(new long[] { (Long) sectionModel.get("oid") }, true, false),
				AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsValidator(),
				sectionModel,
				"consolidationRoundingErrorAccount");
	}

	private void updateVisibility() {
        final Object debitEqualsCredit = sectionModel.get("debitEqualsCredit");
        // A missing debitEqualsCredit value hides the tab, just as false does.
        setShow((null == debitEqualsCredit) ? false : (Boolean) debitEqualsCredit);
    }

	@Override
	protected void activate() {
		updateVisibility();
		// The fields are re-initialised on every activation, so they follow whichever ledger oid
		// the model holds at that moment.
		initAccountFields();
		currencyRoundingErrorField.activate();
		consolidationRoundingErrorField.activate();
	}

	@Override
	protected void deactivate() {
		currencyRoundingErrorField.deactivate();
		consolidationRoundingErrorField.deactivate();
	}

	@Override
	protected void initUI() {
		FormLayout contentPanelLayout = getContentPanelLayout();
		final FormLayout formLayout = contentPanelLayout;

		// The consolidation account is laid out above the currency account, the reverse of the
		// order in which the fields are initialised.
		formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Konto für den Ausweis des Rundungsfehlers aus der Quotenkonsoliderung:")),
				FormAlignment.HORIZONTAL_FILL);
		formLayout.add(0, 1, consolidationRoundingErrorField, FormAlignment.HORIZONTAL_FILL);
		formLayout.add(0, 2, LNLabel.createCaption(UIText.DE("Konto für den Ausweis des Rundungsfehlers aus der Währungsumrechnung:")),
				FormAlignment.HORIZONTAL_FILL);
		formLayout.add(0, 3, currencyRoundingErrorField, FormAlignment.HORIZONTAL_FILL);
	}
}
