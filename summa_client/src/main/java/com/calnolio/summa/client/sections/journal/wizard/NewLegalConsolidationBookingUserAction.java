/*
 * Starts a new legal-consolidation booking for one ConsolidationMainType, either from a journal
 * tree node or from a financial-section detail panel; the factory method used decides which.
 * doExecute runs a fixed chain of gates. The financial area must have a consolidation circle, at
 * least one choosable configuration must exist, and the configuration dialog must not be
 * cancelled. Only then is the business event container read from the server for the chosen
 * configuration, period and time level. Its basic data is set and it is passed to the inherited
 * initNewEventNode, while the createNewTreeDataNode override wraps such a container in a
 * placeholder tree node. Any failed gate ends the action after a message or silently.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Starts the wizards after checking for the consolidation configs.
 */
public class NewLegalConsolidationBookingUserAction extends BusinessEventCreation<NewLegalConsolidationConfigDialogResult, BusinessEventDataContainer> {

	/**
	 * Fixes the action text, the dialog title, the new node's label and the type filter passed to
	 * BookingUtil when choosable configurations are read.
	 */
	@NotNull private final ConsolidationMainType type;

	/**
	 * Journal-context constructor: the base class gets the tree node and booking tree view model,
	 * so doExecute leaves the period unset.
	 */
	private NewLegalConsolidationBookingUserAction(@NotNull ConsolidationMainType type, @NotNull TreeDataNode treeDataNode, @NotNull UIContext context,
												   @NotNull BookingTreeViewModel bookingTreeViewModel) {
		super(context, type.getText(), Symbol.BUSINESSEVENT_WIZARD, treeDataNode, bookingTreeViewModel);
		this.type = type;
	}

	/**
	 * Financial-section constructor: the base class gets the detail panel builder and dimension
	 * objects, and doExecute takes the period from the Periods dimension.
	 */
	private NewLegalConsolidationBookingUserAction(@NotNull ConsolidationMainType type, @NotNull UIContext context,
												   @NotNull BusinessEventDetailPanelDialogBuilder detailPanelDialogBuilder, @NotNull DimObjects dimObjects) {
		super(context, type.getText(), Symbol.BUSINESSEVENT_WIZARD, detailPanelDialogBuilder, dimObjects);
		this.type = type;
	}

	/**
	 * Constructors are private, so callers choose the context only through these two named
	 * factories.
	 */
	public static NewLegalConsolidationBookingUserAction createLegalConsolidationBookingUserActionInFinancialSectionContext(@NotNull ConsolidationMainType type,
			@NotNull UIContext context, @NotNull BusinessEventDetailPanelDialogBuilder detailPanelDataBuilder, @NotNull DimObjects dimObjects) {
		return new NewLegalConsolidationBookingUserAction(type, context, detailPanelDataBuilder, dimObjects);
	}

	public static NewLegalConsolidationBookingUserAction createLegalConsolidationBookingUserActionInJournalContext(@NotNull ConsolidationMainType type,
			@NotNull TreeDataNode treeDataNode, @NotNull UIContext context, @NotNull BookingTreeViewModel bookingTreeViewModel) {
		return new NewLegalConsolidationBookingUserAction(type, treeDataNode, context, bookingTreeViewModel);
	}

	@Override
	protected void doExecute(ActionEvent e) {

		// The circle check comes first and does not return false on a server error: it shows the
		// error and throws a RuntimeException, which aborts doExecute.
		FinancialAreaTreeDataNode financialArea = getFinancialArea();
		if (!checkConsolidationCircleAssigned(context, financialArea)) {
			return;
		}

		// Stops before any dialog opens; hasChoosableConfiguration has already shown the warning.
		if (!hasChoosableConfiguration(context, financialArea.getObjectID())) {
			return;
		}

		// In journal context no period is given; otherwise the Periods dimension object is cast to
		// PeriodDimObject. The valuation level expects the app frame view config to be a
		// ClarkAppFrameViewConfig, and the cast fails for any other config.
		ConsolidationBusinessEventCreationContext creationContext = new ConsolidationBusinessEventCreationContext(new BusinessEventCreationContext
				.BusinessEventCreationContextBuilder(financialArea, getTimeLevel(), getTransactionCurrency())
				.uiContext(context)
				.period(isJournalContext() ? null : ((PeriodDimObject) getDimObjects().getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod())
				.valuationLevel(getValuationLevel((ClarkAppFrameViewConfig) context.getAppFrameViewConfig())),
				type);
		NewLegalConsolidationConfigDialogResult dialogResult = BEDialogResultFactory.showLegalConsolidationDialog(
				context.getUiContainer().getXWindow(), creationContext
		);
		// A cancelled dialog ends the action before any server read.
		if (dialogResult.wasDialogCanceled()) {
			return;
		}
		// Period and configuration view come from the dialog result, not from the creation
		// context, because the user may have changed them there.
		BusinessEventDataContainer businessEventData = readBusinessEventDataContainer(context, financialArea, dialogResult.getPeriod(),
				dialogResult.getView(), getTimeLevel());
		// Null means the read failed: the error was already shown, or it was a permission denial
		// that is deliberately not shown.
		if (businessEventData == null) {
			return;
		}
		// Overwrites time level and financial area with the action's own values, keeping the name
		// the server put in the container.
		businessEventData.setBasicData(getTimeLevel(), financialArea, businessEventData.getName());

		initNewEventNode(dialogResult, businessEventData);
	}

	@Override
	protected TreeDataNode createNewTreeDataNode(NewLegalConsolidationConfigDialogResult dialogResult, BusinessEventDataContainer dataContainer) {
		String businessEventClassName = getBusinessEventClassName(dataContainer);
		// The node gets the fixed id -101L and the type's new-action text cast to NameData, plus
		// the server-side class name matching the container type.
		NewBusinessEventTreeDataNode businessEventTreeDataNode = new NewBusinessEventTreeDataNode(-101L, (NameData) type.getNewActionText(), businessEventClassName);
		businessEventTreeDataNode.setSymbol(Symbol.createCascadingSymbol(Symbol.BUSINESSEVENT_WIZARD, Symbol.SMALL_ADD_16));
		// The container travels with the node under the key "defaultUserObject".
		businessEventTreeDataNode.setUserObject("defaultUserObject", dataContainer);
		return businessEventTreeDataNode;
	}

	@NotNull
	@Override
	protected UIName getDialogTitle() {
		return type.getNewActionText();
	}

	/**
	 * The first matching instanceof branch wins; a container of none of the five listed types
	 * raises IllegalArgumentException.
	 */
	private String getBusinessEventClassName(BusinessEventDataContainer dataContainer) {
		if (dataContainer instanceof PartnerAccountConsolidationBEDataContainer)
			return "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBE";
		else if (dataContainer instanceof AccountConsolidationBEDataContainer)
			return "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationBE";
		else if (dataContainer instanceof InterCompanyConsolidationBEDataContainer)
			return "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBE";
		else if (dataContainer instanceof ICProfitEliminationInStocksBEDataContainer)
			return "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBE";
		else if (dataContainer instanceof CreditBEDataContainer)
			return "com.calnolio.summa.database.model.businessevent.credit.CreditBE";
		else
			throw new IllegalArgumentException("Unknown business event data container: " + dataContainer);
	}

	/**
	 * Checks whether there are valid configurations to be chosen in the new business event dialog.
	 *
	 * @param context         the current UI context
	 * @param financialAreaID the current financial area ID whose configurations are of
	 *                        interest
	 * @return whether a valid configuration exists that can be chosen
	 */
	private boolean hasChoosableConfiguration(UIContext context, long financialAreaID) {
		// An empty result shows a warning titled with the type's new-action text and returns
		// false; any non-empty list passes.
		if (BookingUtil.readChoosableConfigurations(context, financialAreaID, type, null).isEmpty()) {
			LNOptionPane.showWarningMessage(
					context.getUiContainer().getXWindow(), (Data) type.getNewActionText(),
					UIText.DE(
							"Es ist keine gültige Konfiguration vorhanden. Bitte überprüfen Sie im Arbeitsbereich 'Konsolidierungskreise' " +
									"die vorhandenen Konfigurationen bzw. legen eine neue Konfiguration an!"));
			return false;
		}
		return true;
	}

	/**
	 * Reads the business event data container for the selected consolidation configuration in the new business event dialog.
	 * @param context         the UI context
	 * @param entity          the selected entity
	 * @param period          the selected period
	 * @param configView      the selected consolidation configuration
	 * @param timeLevelNode   the time level node
	 * @return the business event data container or null if an error occurs while reading
	 */
	private BusinessEventDataContainer readBusinessEventDataContainer(final UIContext context, final IdentifiableView entity, final Period period, final IdentifiableView configView, final TimeLevelTreeDataNode timeLevelNode) {
		try {
			// Runs the read behind a please-wait dialog. The delegate class name of the chosen
			// configuration picks one of four servlet reads. Each read gets the entity id, the
			// configuration id, the period expanded to its month range as an array, and the time
			// level id.
			return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(
					context, UIText.DE("Der Konsolidierungsassistent wird erstellt. Bitte warten..."), (ServerAccessCall<BusinessEventDataContainer>) () -> {
						switch (configView.getDelegateClass()) {
							case "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig":
								return ServletAccess.get(LegalConsolidationServlet.class).readPartnerAccountConsolidationBEDataContainer(
										entity.getObjectID(), configView.getObjectID(), period.toMonthRange().toArray(), timeLevelNode.getObjectID());
							case "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig":
								return ServletAccess.get(LegalConsolidationServlet.class).readAccountConsolidationBEDataContainer(
										entity.getObjectID(), configView.getObjectID(), period.toMonthRange().toArray(), timeLevelNode.getObjectID());
							case "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig":
								return ServletAccess.get(LegalConsolidationServlet.class).readInterCompanyConsolidationBEDataContainer(
										entity.getObjectID(), configView.getObjectID(), period.toMonthRange().toArray(), timeLevelNode.getObjectID());
							case "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig":
								return ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
										entity.getObjectID(), configView.getObjectID(), period.toMonthRange().toArray(), timeLevelNode.getObjectID());
						}
						// Reached only when the delegate class matches none of the four cases,
						// since every case returns.
						throw new IllegalArgumentException("Unknown consolidation config type: " + configView.getDelegateClass());
					});
		} catch (ServerAccessException e) {
			// A permission-denied error code is swallowed without a message; any other server
			// error is shown. Both paths return null.
			if(!Util.equals(e.getErrorCode(), "KEY_ConsolidationConfigUserPermissionDenied")) {
				ServerAccessUIUtil.showErrorMessage(context, e);
			}
			return null;
		}
	}

	/**
	 * Checks whether a consolidation circle is assigned. If not an error message will be shown for the user.
	 * @param context           the current UI context
	 * @param educationalTarget the current educational target
	 * @return whether a consolidation circle is assigned
	 */
	private boolean checkConsolidationCircleAssigned(UIContext context, IdentifiableView educationalTarget) {
		try {
			// The server answers by the object id of the financial area passed in as
			// educationalTarget.
			final boolean educationTargetHasConsolidationCircle = ServletAccess.get(LegalConsolidationServlet.class).readHasConsolidationCircle(educationalTarget.getObjectID());
			if (educationTargetHasConsolidationCircle) {
				return true;
			}
			// The message inserts the target's display data for the %1 placeholder.
			LNOptionPane.showErrorMessage(context.getXWindow(), UIText.DE("Konsolidierungsassistenten"), UIText
					.textDE("Die Konsolidierungsassistenten sind nicht verfügbar, da '%1' bisher noch kein Konsolidierungskreis zugeordnet wurde!")
					.param("%1", educationalTarget.toData()).build());
			return false;
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(context, e);
			// Rethrows unchecked after showing the error, so a server failure is not mistaken for
			// an unassigned circle.
			throw new RuntimeException(e);
		}
	}
}
