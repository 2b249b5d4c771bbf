package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.CreditLineInterestCalcBEDataContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * User action for creating new CreditLineInterest business event.
 */
public final class NewCreditLineInterestBEUserAction
		extends
		BusinessEventCreation<ProfitCenterWizardItem, CreditLineInterestCalcBEDataContainer> {

	/**
	 * Dialog title
	 */
	private static final UIText interestTitle = UIText.DE("Kontokorrentverzinsung");


	/**
	 * Standard constructor
	 * 
	 * @param treeNode
	 *            {@link TreeDataNode} on which the action is applied.
	 * @param context
	 *            {@link UIContext}
	 * @param treeViewModel
	 *            {@link BookingTreeViewModel} the business event should be
	 *            added to.
	 */
	private NewCreditLineInterestBEUserAction(final TreeDataNode treeNode,
			final UIContext context, final BookingTreeViewModel treeViewModel) {
		super(context, interestTitle,
				Symbol.BUSINESSEVENT_CREDITLINEINTERESTBE, treeNode,
				treeViewModel);
	}

	/**
	 * Standard constructor
	 * 
	 * @param uiContext
	 *            {@link UIContext}
	 * @param panelDialogBuilder
	 *            {@link BusinessEventDetailPanelDialogBuilder} the business
	 *            event should be added to.
	 * @param dimObjects
	 *            {@link DimObjects} the business event should be added to.
	 */
	private NewCreditLineInterestBEUserAction(final UIContext uiContext,
			final BusinessEventDetailPanelDialogBuilder panelDialogBuilder,
			final DimObjects dimObjects) {
		super(uiContext, interestTitle,
				Symbol.BUSINESSEVENT_CREDITLINEINTERESTBE, panelDialogBuilder,
				dimObjects);
	}

	/**
	 * 
	 * @param uiContext
	 *            {@link UIContext}
	 * @param panelDialogBuilder
	 *            {@link BusinessEventDetailPanelDialogBuilder} the business
	 *            event should be added to.
	 * @param dimObjects
	 *            {@link DimObjects} the business event should be added to.
	 * @return {@link NewCreditLineInterestBEUserAction}
	 */
	public static NewCreditLineInterestBEUserAction createNewCreditLineInterestBEUserActionInFinancialSectionContext(
			final UIContext uiContext,
			final BusinessEventDetailPanelDialogBuilder panelDialogBuilder,
			final DimObjects dimObjects) {
		return new NewCreditLineInterestBEUserAction(uiContext,
				panelDialogBuilder, dimObjects);
	}

	/**
	 * 
	 * @param treeNode
	 *            {@link TreeDataNode} on which the action is applied.
	 * @param context
	 *            {@link UIContext}
	 * @param treeViewModel
	 *            {@link BookingTreeViewModel} the business event should be
	 *            added to.
	 * @return {@link NewCreditLineInterestBEUserAction}
	 */
	public static NewCreditLineInterestBEUserAction createNewCreditLineInterestBEUserActionInJournalContext(
			final TreeDataNode treeNode, final UIContext context,
			final BookingTreeViewModel treeViewModel) {
		return new NewCreditLineInterestBEUserAction(treeNode, context,
				treeViewModel);
	}

	/**
	 * Resolves the profit center, shows the dialog and, on OK, stores the chosen levels and
	 * creates the container. A null result ends the action without changes.
	 */
	protected void doExecute(final ActionEvent e) {
		final ClarkAppFrameViewConfig clarkAppFrameViewConfig = (ClarkAppFrameViewConfig) context
				.getAppFrameViewConfig();
		final ValuationLevelTreeDataNode targetValuationLevel = this
				.getValuationLevel(clarkAppFrameViewConfig);

		final FinancialAreaTreeDataNode financialArea = this.getFinancialArea();

		// In the journal this is always the financial area. Elsewhere it may be null when nothing
		// resolves and the area has no profit centers.
		final ConsolidatableElementTreeDataNode selectedProfitCenter = this
				.resolveProfitCenter(financialArea);

		// The base valuation level is preselected from the one last stored in the view config.
		final BusinessEventCreationContext creationContext = new BusinessEventCreationContext.BusinessEventCreationContextBuilder(
				financialArea, getTimeLevel(), getTransactionCurrency())
				.setTargetValuationLevel(targetValuationLevel)
				.setBaseValuationTimeLevel(
						clarkAppFrameViewConfig
								.getLastSelectedBaseValuationLevel())
				.setUIContext(context).setProfitCenter(selectedProfitCenter)
				.build();

		final ProfitCenterWizardItem resultItem = BEDialogResultFactory
				.showCreditLineInterestDialog(creationContext);

		if (resultItem == null) {
			return;
		}

		// Both chosen levels go back into the view config so that later dialogs start from them.
		clarkAppFrameViewConfig.setLastSelectedBookingValuationLevel(resultItem
				.getValuationLevel());
		clarkAppFrameViewConfig
				.setDefaultBookingBaseValuationLevel(resultItem
						.getBaseValuationLevel());

		// The container starts in the financial area's default transaction currency. The item's
		// own transaction currency is set on it in createNewTreeDataNode.
		final TransactionCurrencyTreeDataNode transactionCurrency = CurrencyClientUtil
				.findTransactionCurrency(getFinancialArea()
						.getDefaultTransactionCurrencyOID());

		// The container covers the month range of the current time level.
		final CreditLineInterestCalcBEDataContainer newContainer = CreditLineInterestCalcBEDataContainer
				.createNewContainer(getTimeLevel().getTimeLevelMonthRange(),
						transactionCurrency);
		this.initNewEventNode(resultItem, newContainer);
	}

	@Override
	protected TreeDataNode createNewTreeDataNode(
			final ProfitCenterWizardItem resultItem,
			final CreditLineInterestCalcBEDataContainer newDetailContainer) {
		newDetailContainer.setBasicData(getTimeLevel(), this.getFinancialArea(),
				resultItem.getName());
		newDetailContainer.setBaseValuationLevel(resultItem
				.getBaseValuationLevel());
		newDetailContainer.setTargetValuationLevel(resultItem
				.getValuationLevel());
		// The cast requires the item's profit center to be a ProfitCenterTreeDataNode or null.
		newDetailContainer.setProfitCenter((ProfitCenterTreeDataNode) resultItem
				.getProfitCenter());
		newDetailContainer.setTransactionCurrency(resultItem
				.getTransactionCurrency());
		// create new business event tree data node and set symbol
		final NewBusinessEventTreeDataNode newBusinessEventTreeDataNode = new NewBusinessEventTreeDataNode(
				-101, resultItem.getName(), newDetailContainer
						.getBusinessEventType().getJavaClassName());

		newBusinessEventTreeDataNode.setSymbol(Symbol
				.createCascadingSymbol(new Symbol[] {
						Symbol.BUSINESSEVENT_CREDITLINEINTERESTBE, Symbol.SMALL_ADD_16 }));
		newBusinessEventTreeDataNode.setUserObject(
				"defaultUserObject",
				newDetailContainer);
		// name
		newBusinessEventTreeDataNode.setNameData(resultItem.getName());

		return newBusinessEventTreeDataNode;
	}

	@Override
	protected UIName getDialogTitle() {
		return UIName.DE("Neue Kontokorrentverzinsung");
	}

	/**
	 * Searches for the profit center.
	 * 
	 * @param financialArea
	 *            {@link FinancialAreaTreeDataNode}
	 * @return Returns the profit center.
	 */
	private ConsolidatableElementTreeDataNode resolveProfitCenter(
			final FinancialAreaTreeDataNode financialArea) {
		// Resolves the profit center preselected in the dialog. The result may be null.
		ConsolidatableElementTreeDataNode selectedProfitCenter;
		if (isJournalContext()) {
			// in the journal context the financial area itself is used
			selectedProfitCenter = financialArea;
		} else {
			// The cast requires an OrganisationElementTreeDataNode, or null, under the
			// Consolidatables dimension.
			final OrganisationElementTreeDataNode profitCenterReference = (OrganisationElementTreeDataNode) getDimObjects()
					.getObject(SummaKeys.Constants.Dimension.Consolidatables);

			selectedProfitCenter = ConsolidatableElementClientUtil
					.getProfitCenterForReference(profitCenterReference);
			if (selectedProfitCenter == null
					&& financialArea.hasProfitCenters()) {
				// Used only when the dimension selection yields no profit center and the area has
				// profit centers.
				selectedProfitCenter = ConsolidatableElementClientUtil
						.getConsolidatableElement(financialArea
								.getDefaultProfitCenterOID());
			}
		}
		return selectedProfitCenter;
	}

}
