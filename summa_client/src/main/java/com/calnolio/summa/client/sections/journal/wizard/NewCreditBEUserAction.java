/*
 * Creates a new credit business event, either from the journal tree or from a financial section
 * dialog. Each factory method picks one of the two private constructors. doExecute then uses
 * isJournalContext to choose where the starting profit center comes from: in the journal it is
 * read from the transient properties map and checked against the current financial area, and
 * elsewhere it comes from the consolidatables dimension. The credit dialog is shown with a
 * creation context; if it returns an item, a data container is fetched from the server or built as
 * a default and passed with the item to initNewEventNode. createNewTreeDataNode fills that
 * container from the dialog item and wraps it in a new business event tree node.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_util.Util;

/**
 * User action for creating new credit (Kredit) business event.
 */
public final class NewCreditBEUserAction extends
		BusinessEventCreation<AccountWizardItem, CreditBEDataContainer> {

	/**
	 * Dialog title
	 */
	private static final UIText creditTitle = UIText.DE("Kredit");

	/**
	 * Key of the profit center stored in the transient properties map.
	 */
	private static final String profitCenterKey = "profitCenter";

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
	private NewCreditBEUserAction(final TreeDataNode treeNode,
			final UIContext context, final BookingTreeViewModel treeViewModel) {
		// Journal variant: the action works on the given tree node and adds the event to the
		// booking tree view model; only createNewCreditBEUserActionInJournalContext calls it.
		super(context, creditTitle, Symbol.BUSINESSEVENT_CREDITBE, treeNode,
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
	private NewCreditBEUserAction(final UIContext uiContext,
			final BusinessEventDetailPanelDialogBuilder panelDialogBuilder,
			final DimObjects dimObjects) {
		// Financial section variant: there is no tree node, the event goes to the panel dialog
		// builder, and the dim objects later supply the selected consolidatable.
		super(uiContext, creditTitle, Symbol.BUSINESSEVENT_CREDITBE,
				panelDialogBuilder, dimObjects);
	}

	/**
	 * Factory for the financial section variant; doExecute casts the Consolidatables entry of
	 * dimObjects, so that entry must be an IdentifiableViewDimNode.
	 */
	public static NewCreditBEUserAction createNewCreditBEUserActionInFinancialSectionContext(
			final UIContext uiContext,
			final BusinessEventDetailPanelDialogBuilder panelDialogBuilder,
			final DimObjects dimObjects) {
		return new NewCreditBEUserAction(uiContext, panelDialogBuilder,
				dimObjects);
	}

	/**
	 * Factory for the journal variant, whose doExecute reads and writes the profit center kept
	 * under profitCenterKey in the transient properties map.
	 */
	public static NewCreditBEUserAction createNewCreditBEUserActionInJournalContext(
			final TreeDataNode treeNode, final UIContext context,
			final BookingTreeViewModel treeViewModel) {
		return new NewCreditBEUserAction(treeNode, context, treeViewModel);
	}

	protected void doExecute(final ActionEvent e) {
		// Stays null in the financial section context when the dim object is no unit reference and
		// the area has no profit centers, so the creation context then carries no profit center.
		ConsolidatableElementTreeDataNode newProfitCenter = null;
		final ClarkAppFrameViewConfig clarkAppFrameViewConfig = (ClarkAppFrameViewConfig) context
				.getAppFrameViewConfig();
		final ValuationLevelTreeDataNode targetValuationLevel = this
				.getValuationLevel(clarkAppFrameViewConfig);

		final long targetValuationLevelOID = -1;
		final FinancialAreaTreeDataNode financialArea = getFinancialArea();
		if (isJournalContext()) {
			final long selectedCompanyCodeOID = clarkAppFrameViewConfig
					.getJournalConsolidatable().getObjectID();

			// Profit center remembered from an earlier run of this action; the cast requires the
			// entry under profitCenterKey to be a ConsolidatableElementTreeDataNode or null.
			final ConsolidatableElementTreeDataNode selectedProfitCenter = (ConsolidatableElementTreeDataNode) this
					.getTransientPropsMap().get(profitCenterKey);
			final boolean selectedProfitCenterValid;

			// A unit is valid only if its financial area OID matches the current area, so a unit
			// with area OID 7 is rejected when the current area has OID 9.
			if (selectedProfitCenter instanceof FinancialUnitTreeDataNode) {
				selectedProfitCenterValid = ((FinancialUnitTreeDataNode) selectedProfitCenter)
						.getFinancialAreaOID() == financialArea.getObjectID();
			} else {
				// null or financial area
				selectedProfitCenterValid = selectedProfitCenter != null
						&& Util.equals(ConsolidatableElementClientUtil
								.getFinancialArea(selectedProfitCenter
										.getObjectID()), financialArea);
			}

			if (selectedProfitCenterValid) {
				// A valid selection is looked up again by its OID through
				// ConsolidatableElementClientUtil instead of reusing the stored node.
				newProfitCenter = ConsolidatableElementClientUtil
						.getConsolidatableElement(selectedProfitCenter
								.getObjectID());
			} else {
				// null or profit center of different financial area
				if (financialArea.getDefaultProfitCenterOID() > 0) {
					// Fallback when nothing valid was stored: a default profit center OID above
					// zero is looked up, so OID 12 yields element 12, while 0 or less makes the
					// financial area itself the profit center.
					newProfitCenter = ConsolidatableElementClientUtil
							.getConsolidatableElement(this.getFinancialArea()
									.getDefaultProfitCenterOID());
				} else {
					newProfitCenter = financialArea;
				}
			}

			// The resolved value is written back before the dialog opens, so it is kept as the
			// starting point even if the dialog is cancelled.
			this.getTransientPropsMap().put(profitCenterKey, newProfitCenter);
		} else {
			// Outside the journal the selection comes from the Consolidatables dimension; the cast
			// to IdentifiableViewDimNode fails for any other object.
			final Object dialogDimObject = getDimObjects().getObject(
					SummaKeys.Constants.Dimension.Consolidatables);
			final IdentifiableView identifiableView = ((IdentifiableViewDimNode) dialogDimObject)
					.getIdentifiableView();
			DimensionAccess.getInstance()
					.getFilteredOrganisationElementDataModel()
					.findProfitCenterOID(identifiableView);

			// Only a financial unit reference is resolved, through its target OID; any other view
			// leaves newProfitCenter null at this point.
			if (identifiableView instanceof FinancialUnitReferenceTreeDataNode) {
				newProfitCenter = ConsolidatableElementClientUtil
						.getConsolidatableElement(((FinancialUnitReferenceTreeDataNode) identifiableView)
								.getTargetOID());
			}
			// With nothing resolved, the area's default profit center is used only when the area
			// has profit centers; otherwise null is kept.
			if (newProfitCenter == null
					&& getFinancialArea().hasProfitCenters()) {
				newProfitCenter = ConsolidatableElementClientUtil
						.getConsolidatableElement(this.getFinancialArea()
								.getDefaultProfitCenterOID());
			}
		}

		// The creation context bundles area, time level, transaction currency, UI context, target
		// valuation level and the resolved profit center for the credit dialog.
		final BusinessEventCreationContext creationContext = new BusinessEventCreationContext.BusinessEventCreationContextBuilder(
				financialArea, getTimeLevel(), getTransactionCurrency())
				.setUIContext(context)
				.setTargetValuationLevel(targetValuationLevel)
				.setProfitCenter(newProfitCenter).build();
		// show dialog
		final AccountWizardItem resultItem = BEDialogResultFactory
				.showCreditBEDialog(creationContext);

		// cancel pressed, or something wrong
		if (resultItem == null) {
			return;
		}

		clarkAppFrameViewConfig.setLastSelectedBookingValuationLevel(resultItem
				.getValuationLevel());

		final CreditBEDataContainer container;
		// A global item gets its container from the server, built from the item name and its cost
		// center; any other item gets a default container for the item's transaction currency.
		if (resultItem.isGlobal()) {
			final IdentifiableView projectView = resultItem.getCostCenter();
			container = this.createCorrespondingContainer(
					resultItem.getName(), projectView);
		} else {
			container = CreditBEDataContainer.getDefaultContainer(resultItem
					.getTransactionCurrency());
		}
		// In the journal the item's project view replaces the stored profit center, so the next
		// execution validates that value as its starting profit center.
		if (this.isJournalContext()) {
			this.getTransientPropsMap().put(profitCenterKey,
					resultItem.getProjectView());
		}
		this.initNewEventNode(resultItem, container);
	}

	/**
	 * Fills the container passed in with the dialog results and wraps it in a new business event
	 * tree node. The booking container's profit center comes from the item's project view, while
	 * the item's profit center becomes the inter-company consolidation unit.
	 */
	@Override
	protected TreeDataNode createNewTreeDataNode(
			final AccountWizardItem resultItem,
			final CreditBEDataContainer newDetailContainer) {
		final ClarkAppFrameViewConfig clarkAppFrameViewConfig = (ClarkAppFrameViewConfig) context
				.getAppFrameViewConfig();
		final FinancialAreaTreeDataNode financialArea = this.getFinancialArea();

		// Booking data is written into the container's own booking container, which the profit
		// center call below also writes to.
		fillBookingData(resultItem, newDetailContainer.getBookingContainer());
		newDetailContainer.setBasicData(
				clarkAppFrameViewConfig.getJournalTimeLevel(), financialArea,
				resultItem.getName());
		newDetailContainer.setCreditType(resultItem.getSelectionType());
		newDetailContainer.getBookingContainer().setProfitCenter(
				resultItem.getProjectView());
		newDetailContainer.setTransactionCurrency(resultItem
				.getTransactionCurrency());
		newDetailContainer
				.setInterCompanyCreditBEConsolidationUnit(resultItem
						.getProfitCenter());

		final NewBusinessEventTreeDataNode newBusinessEventTreeDataNode = new NewBusinessEventTreeDataNode(
				-101, UIName.DE("CreditBE"), newDetailContainer
						.getBusinessEventType().getJavaClassName());

		newBusinessEventTreeDataNode.setSymbol(Symbol
				.createCascadingSymbol(new Symbol[] {
						Symbol.BUSINESSEVENT_CREDITBE, Symbol.SMALL_ADD_16 }));
		// The container is attached under the key defaultUserObject, so code reading the node must
		// use that key to get it.
		newBusinessEventTreeDataNode.setUserObject(
				"defaultUserObject",
				newDetailContainer);
		newBusinessEventTreeDataNode.setNameData(resultItem.getName());

		return newBusinessEventTreeDataNode;
	}

	/**
	 * Deprecated title getter; the constructors pass creditTitle to the superclass instead.
	 */
	@Override
	@Deprecated
	protected UIName getDialogTitle() {
		return UIName.DE("Neuer Kredit");
	}

	/**
	 * This method calls the create function for creating the corresponding
	 * inter-company credit <code>BEDataContainer</code> and returns it.
	 * 
	 * @param name
	 *            {@link Name} of the business event.
	 * @param costCenter
	 *            {@link IdentifiableView} to be used for booking.
	 * @return {@link CreditBEDataContainer}
	 */
	private CreditBEDataContainer createCorrespondingContainer(Name name,
			IdentifiableView costCenter) {
		// Stays null when the server call throws, so the caller gets null after the error message
		// has been shown.
		CreditBEDataContainer interCompanyCreditBEDataContainer = null;
		try {
			// The server builds the inter-company container from the cost center's object ID and
			// the event name; a null costCenter throws NullPointerException here.
			interCompanyCreditBEDataContainer = ((BusinessEventPanelServlet) ServletAccess
					.get(BusinessEventPanelServlet.class))
					.createCorrespondingCreditBEDataContainer(
							costCenter.getObjectID(), name);

		} catch (ServerAccessException serverAccessException) {
			ServerAccessUIUtil.showErrorMessage(context, serverAccessException);
		}
		return interCompanyCreditBEDataContainer;
	}

	/**
	 * Fills the <code>CreditBEBookingDataContainer</code> with data from the
	 * <code>AccountWizardItem</code>
	 * 
	 * @param resultItem
	 *            a <code>AccountWizardItem</code>
	 * @param creditBEBookingDataContainer
	 *            The booking data for the credit BE.
	 */
	private void fillBookingData(AccountWizardItem resultItem,
			CreditBEBookingDataContainer creditBEBookingDataContainer) {

		// set valuation level
		creditBEBookingDataContainer.setValuationLevel(resultItem
				.getValuationLevel());
		// set transaction currency
		creditBEBookingDataContainer.setTransactionCurrency(resultItem
				.getTransactionCurrency());
		// fill data

		final CreditBEBookingDataContainer.Key[] keyArray = CreditBEBookingDataContainer.Key.values();
		// Every key is visited, but only CREDIT_BALANCE gets an entry, built from the item's
		// account and legal entity partner; other keys are left as they were.
		for (final CreditBEBookingDataContainer.Key key : keyArray) {
			if (key == CreditBEBookingDataContainer.Key.CREDIT_BALANCE) {
				creditBEBookingDataContainer
						.put(CreditBEBookingDataContainer.Key.CREDIT_BALANCE,
								new BookingDataDetailContainer(resultItem
										.getAccount(), resultItem
										.getLegalEntityPartnerItem()));
			}
		}
	}
}
