/*
 * Builds and shows the dialog that collects a credit line interest calculation business event.
 * showCreatorDialog constructs the creator, which fills its dialog model from the creation
 * context, picks one of two table configurations depending on whether the financial area has
 * profit centers, and sizes the main panel to match. onCommit checks the name, the valuation level
 * and the base valuation level before passing the commit to the superclass. updateResult copies
 * the chosen values into the result map under fixed string keys.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.BEInfoTableConfig.ConsolidatableSelectionType;
import com.calnolio.summa.client.sections.BEInfoTableConfig.ValuationLevelSelectionType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.Dimension;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

/**
 * This class provides a dialog for new credit line interest calculation
 * business event (Kontokorrentverzinsung).
 */
public final class NewCreditLineInterestCalcBEDialogCreator
		extends AbstractBEDialogCreator {

	/**
	 * Use this configuration if {@link FinancialAreaTreeDataNode} has no
	 * profit centers
	 */
	private final BEInfoTableConfig defaultTableConfig = new BEInfoTableConfig(
			false, true, true, true, null,
			ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
			ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS, null);

	/**
	 * Built in configureModel because its profit center supplier needs the creation context; null
	 * before that call.
	 */
	private BEInfoTableConfig areaTableConfig;

	/**
	 * Its hasProfitCenters result decides which of the two table configurations is used.
	 */
	private final FinancialAreaTreeDataNode financialArea;

	/**
	 * Standard constructor
	 * 
	 * @param context
	 *            <code>BusinessEventCreationContext</code>
	 */
	private NewCreditLineInterestCalcBEDialogCreator(
			BusinessEventCreationContext context) {
		super(context, UIText.DE("Kontokorrentverzinsung"),
				Symbol.BUSINESSEVENT_CREDITLINEINTERESTBE,
				new BusinessEventHelpIDGenerator(context,
						HelpID.create("NewCreditLineInterestAccountingArea"), null));
		// configureModel has to run after financialArea is set and before the size check, because
		// the check goes through getBEInfoTableConfig and compares with areaTableConfig, which
		// configureModel creates.
		financialArea = context.getBusinessEntity();
		configureModel(context);

		// The panel is 235 high with the area configuration, which sets a consolidatable selection
		// type, and 220 with the default one, which leaves it null.
		if (Util.equals(getBEInfoTableConfig(), areaTableConfig)) {
			this.getMainPanel().setPreferredSize(new Dimension(600, 235));
		} else {
			this.getMainPanel().setPreferredSize(new Dimension(600, 220));
		}
	}

	/**
	 * Shows a new dialog creator for the given context.
	 * 
	 * @param context
	 *            <code>BusinessEventCreationContext</code>.
	 * @return result <code>ResultMap</code>
	 */
	static ResultMap<String> showCreatorDialog(
			BusinessEventCreationContext context) {
		NewCreditLineInterestCalcBEDialogCreator creator = new NewCreditLineInterestCalcBEDialogCreator(
				context);

		return AbstractNewElementOKCancelDialogCreator
				.showDialog(context.getUIContext(), creator);
	}

	/**
	 * Validation of "OK" button
	 * 
	 * @param runnableToDoBeforeClosing
	 *            <code>Runnable</code>
	 */
	@Override
	public void onCommit(final Runnable runnableToDoBeforeClosing) {
		final DialogModel model = getModel();

		// The checks run in this order, and only the first failing one shows a message;
		// super.onCommit, and with it the runnable, is reached only when name, valuation level and
		// base valuation level are all set.
		if (((NameData) model.get("name")).isNIL()) {
			LNOptionPane
					.showErrorMessage(this.getMainPanel(), this.getTitleData(),
							UIText.DE("Bitte geben Sie einen Namen ein!"));
		} else if (getSelectedValuationLevel() == null) {
			LNOptionPane.showErrorMessage(this.getMainPanel(),
					UIText.DE("Bewertungsebene wählen"),
					UIText.DE("Bitte wählen Sie eine Bewertungsebene!"));
		} else if (getBaseValuationLevel() == null) {
			LNOptionPane
					.showErrorMessage(
							this.getMainPanel(),
							UIText.DE("Bewertungsebene oder Bewertungsebenengruppe wählen"),
							UIText.DE("Bitte wählen Sie eine Bewertungsebene oder eine Bewertungsebenengruppe!"));
		} else {
			super.onCommit(runnableToDoBeforeClosing);
		}
	}

	/**
	 * 
	 * @return Returns the selected base valuation level.
	 */
	ValuationLevelTreeDataNode getBaseValuationLevel() {
		// Returns the context's base valuation time level, which configureModel seeds, until the
		// dialog changes the entry; null makes onCommit refuse the commit.
		return (ValuationLevelTreeDataNode) getModel().get(
				"baseValuationLevel");
	}

	/**
	 * @return profit center
	 */
	public IdentifiableView getSelectedProfitCenter() {
		return (IdentifiableView) getModel().get("profitCenter");
	}

	@Override
	protected void updateResult(final ResultMap<String> resultMap) {
		super.updateResult(resultMap);
		// Readers of the result map must use these exact keys; the profit center and base
		// valuation level come straight from the model entries.
		resultMap.set("bookingName", getBookingName());
		resultMap.set("selectedValuationLevel", getSelectedValuationLevel());
		resultMap.set("selectedBaseValuationLevel", getBaseValuationLevel());
		resultMap.set("selectedProfitCenter", getSelectedProfitCenter());
		resultMap.set("selectedTransactionCurrency", getTransactionCurrency());

	}

	/**
	 * 
	 * @return returns the table info which should be used in the dialog. The
	 *         result is depending on the findings of profit centers.
	 */
	@Override
	protected BEInfoTableConfig getBEInfoTableConfig() {
		BEInfoTableConfig ret = null;
		// Areas with profit centers get areaTableConfig with the AREA_AND_UNIT_AND_NULL selection
		// type; other areas get defaultTableConfig, which has no consolidatable selection type.
		if (financialArea.hasProfitCenters()) {
			ret = areaTableConfig;
		} else {
			ret = defaultTableConfig;
		}
		return ret;
	}

	/**
	 * Initialises the dialog model and the table configuration used for
	 * financial areas with profit centers.
	 */
	private void configureModel(BusinessEventCreationContext context) {
		final DialogModel model = new DialogModel(context);
		// The last argument is a supplier that reads the context's profit center only when called
		// and casts it to ConsolidatableElementTreeDataNode.
		areaTableConfig = new BEInfoTableConfig(
				false,
				true,
				true,
				true,
				ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL,
				ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
				ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
				() -> (ConsolidatableElementTreeDataNode) context
						.getProfitCenter());

		// Seeding the model from the context makes getSelectedProfitCenter and
		// getBaseValuationLevel return the context values until the dialog changes them.
		model.set("profitCenter", context.getProfitCenter());
		model.set("baseValuationLevel", context.getBaseValuationTimeLevel());
		setModel(model);
	}
}
