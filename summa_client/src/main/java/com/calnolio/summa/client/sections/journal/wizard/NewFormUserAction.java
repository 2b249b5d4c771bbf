/*
 * Creates a new form business event, either from a journal booking tree or from a financial
 * section's dimension selection. Each context has its own private constructor and its own enabling
 * rules; only the financial-section path also computes access permissions, in updateAccess.
 * doExecute works out the profit center and the global/profit-center mode, builds a creation
 * context from the shared view config, shows the form dialog, and writes the user's choices back
 * into the view config and the transient properties. It then passes the dialog result to
 * initNewEventNode. createNewTreeDataNode turns that result into FormData plus a tree node that
 * carries the filled container.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.BusinessEventCreation;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.BusinessEventDetailPanelDialogBuilder;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.FormData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.AbstractProfitCenterFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.ProfitCenterFormData;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * User action to create a new form.
 * 
 */
public final class NewFormUserAction extends BusinessEventCreation<FormBlockWizardItem, FormBEDataContainer> {

	/**
	 * Key in the transient props map that keeps the last global/profit-center choice between runs.
	 * It is only read and written in journal context.
	 */
	private static final String GLOBAL_SELECTED_KEY = "globalSelected";
	/**
	 * Shared by both constructors as the action's label.
	 */
	private static final UIText formTitle = UIText.DE("Formular");

	/**
	 * Creates a new instance of this action in a journal context.
	 * @param parentTreeDataNode
	 * @param uicontext
	 * @param bookingModel
	 * @param license
	 */
	public static NewFormUserAction createNewFormUserActionInJournalContext(TreeDataNode parentTreeDataNode, UIContext uicontext,
		BookingTreeViewModel bookingModel, License license) {
		return new NewFormUserAction(parentTreeDataNode, uicontext, bookingModel, license);
	}

	/**
	 * Creates a new instance of this action in financial section context.
	 * @param linkObjectDetailViewBuilder
	 * @param dimobjects
	 */
	public static NewFormUserAction createNewFormUserActionInFinancialSectionContext(UIContext uicontext, BusinessEventDetailPanelDialogBuilder linkObjectDetailViewBuilder,
		DimObjects dimobjects) {
		return new NewFormUserAction(uicontext, linkObjectDetailViewBuilder, dimobjects);
	}

	/**
	 * Journal context. The action is enabled when the booking model's time level is the actual one
	 * and the financial area has profit centers, or when the time level is any other one and the
	 * license enables planning formulas. For example, the actual time level on an area without
	 * profit centers disables the action.
	 */
	private NewFormUserAction(TreeDataNode parentTreeDataNode, UIContext uicontext, BookingTreeViewModel bookingModel, License license) {
		super(uicontext, formTitle, Symbol.BUSINESSEVENT_FORM, parentTreeDataNode, bookingModel);

		final boolean isCurrentPeriod = bookingModel.getTimeLevel().equals(DimensionAccess.getInstance().getActualTimeLevel());
		if (
				(isCurrentPeriod   && bookingModel.getFinancialArea().hasProfitCenters()) ||
				(!isCurrentPeriod  && license.isPlanningFormulasEnabled())
			) {
			setEnabled(true);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Financial-section context. Enabling and access are both derived from the dimension objects
	 * in updateAccess.
	 */
	private NewFormUserAction(UIContext uicontext, BusinessEventDetailPanelDialogBuilder linkObjectDetailViewBuilder, DimObjects dimobjects) {
		super(uicontext, formTitle, Symbol.BUSINESSEVENT_FORM, linkObjectDetailViewBuilder, dimobjects);

		updateAccess();
	}

	@Override
	protected void doExecute(ActionEvent actionevent) {

		// This stays true in financial-section context, so that dialog always opens with global
		// selected.
		Boolean globalSelected = true;
		ConsolidatableElementTreeDataNode profitCenter;

		if (isJournalContext()) {	
			// Only Booleans are put under this key. The first run stores true, and later runs
			// reuse the choice saved after the dialog closes.
			globalSelected = (Boolean) getTransientPropsMap().get(GLOBAL_SELECTED_KEY);
			if (globalSelected == null) {
				globalSelected = true;
				getTransientPropsMap().put(GLOBAL_SELECTED_KEY, globalSelected);
			}
			// In journal context the financial area itself serves as the profit center.
			profitCenter = getFinancialArea();
		} else { // financial section context
			// A financial unit reference is resolved to its target consolidatable element. Any
			// other selection, or a lookup that returns null, falls back to the financial area
			// looked up by its object ID.
			OrganisationElementTreeDataNode org = getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables);
			profitCenter = (org instanceof FinancialUnitReferenceTreeDataNode ?
				ConsolidatableElementClientUtil.getConsolidatableElement(((FinancialUnitReferenceTreeDataNode) org).getTargetOID()) : null);
			if (profitCenter == null) {
				profitCenter = ConsolidatableElementClientUtil.getFinancialArea(getFinancialArea().getObjectID());
			}
		}

		// The cast throws ClassCastException if the frame's view config is not a
		// ClarkAppFrameViewConfig.
		ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
		ValuationLevelTreeDataNode targetValuationLevel = getValuationLevel(appFrameViewConfig);
		// The base valuation level comes from the last one selected in the view config, so the
		// dialog starts from the previous choice.
		BusinessEventCreationContext.BusinessEventCreationContextBuilder creationContextBuilder = new BusinessEventCreationContext.BusinessEventCreationContextBuilder(getFinancialArea(), getTimeLevel(), getTransactionCurrency())
			.setTargetValuationLevel(targetValuationLevel)
			.setBaseValuationTimeLevel(appFrameViewConfig.getLastSelectedBaseValuationLevel())
			.setProfitCenter(profitCenter)
			.setUIContext(context);

		GlobalBusinessEventCreationContext globalCreationContext = new GlobalBusinessEventCreationContext(
			creationContextBuilder, globalSelected);

		// A null result ends the action without creating anything or changing any stored choices.
		FormBlockWizardItem newFormBlockWizardItem = BEDialogResultFactory.showFormBEDialog(globalCreationContext);
		if (newFormBlockWizardItem == null) {
			return;
		}

		if (isJournalContext()) {
			// Only journal context persists the mode, so the next journal run starts from this
			// choice.
			getTransientPropsMap().put(GLOBAL_SELECTED_KEY, newFormBlockWizardItem.isGlobalSelected());
		}

		// The chosen target and base valuation levels are stored in the shared view config before
		// the new node is set up.
		appFrameViewConfig.setLastSelectedBookingValuationLevel(newFormBlockWizardItem.getTargetValuationLevel());
		appFrameViewConfig.setDefaultBookingBaseValuationLevel(newFormBlockWizardItem.getBaseValuationLevel());

		initNewEventNode(newFormBlockWizardItem, new FormBEDataContainer());
	}

	@Override
	protected TreeDataNode createNewTreeDataNode(final FormBlockWizardItem newFormBlockWizardItem, FormBEDataContainer newBECont) {

		// The form data is built first, and the container then gets the time level, financial
		// area, wizard name and that form data.
		FormBlockData blockData = newFormBlockWizardItem.getFormBlockData();
		ValuationLevelTreeDataNode targetValuationLevel = newFormBlockWizardItem.getTargetValuationLevel();
		ValuationLevelTreeDataNode baseValuationLevel = newFormBlockWizardItem.getBaseValuationLevel();

		final FormData newFormData = createFormData(newFormBlockWizardItem, blockData, newFormBlockWizardItem.getTransactionCurrency(), targetValuationLevel, baseValuationLevel);

		newBECont.setBasicData(getTimeLevel(), getFinancialArea(), newFormBlockWizardItem.getName());
		newBECont.setFormData(newFormData);

		// The node has the fixed ID -101 and the server-side form business event class name. The
		// filled container is attached under the "defaultUserObject" key.
		NewBusinessEventTreeDataNode result = new NewBusinessEventTreeDataNode(-101L, UIName.DE("Neues Formular"),
			"com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent");
		// The node's icon combines the form symbol with the small add symbol.
		result.setSymbol(Symbol.createCascadingSymbol(new Symbol[] {
			Symbol.BUSINESSEVENT_FORM, Symbol.SMALL_ADD_16 }));
		result.setUserObject("defaultUserObject", newBECont);

		result.setNameData(newFormBlockWizardItem.getName());

		return result;
	}

	@Override
	@NotNull
	protected UIName getDialogTitle() {
		return UIName.DE("Neues Formular");
	}

	/**
	 * Enabling requires a legal dimension combination whose consolidatables object is a financial
	 * area or unit reference, plus a non-null financial area. Then the action is enabled either
	 * for the actual time level on an area with profit centers, or for any other time level. For
	 * example, a non-actual time level enables it whether or not the area has profit centers, and
	 * no license check applies here.
	 */
	private void updateAccess() {
		OrganisationElementTreeDataNode org = getDimObjects().getObject(SummaKeys.Constants.Dimension.Consolidatables);

		final boolean isAccountingReferenceEditable = (!getDimObjects().isIllegalCombination() &&
			   ((org instanceof FinancialAreaReferenceTreeDataNode)
			|| ((org instanceof FinancialUnitReferenceTreeDataNode)))
		);
		setEnabled(isAccountingReferenceEditable);
		if (isAccountingReferenceEditable == false) return;

		FinancialAreaTreeDataNode financialArea = getFinancialArea();
		if (financialArea == null) {
			setEnabled(false);
			return;
		}

		final boolean isCurrentPeriod = getTimeLevel().equals(DimensionAccess.getInstance().getActualTimeLevel());
		final boolean isFinancialAreaProfitCenterBased = financialArea.hasProfitCenters();
		final boolean isPlanning = !isCurrentPeriod;
		final boolean result = (isCurrentPeriod && isFinancialAreaProfitCenterBased) || isPlanning;
		setEnabled(result);

		// The profit center is the area's child with the selected object's ID. If no such child
		// exists and the area has profit centers, the area's default profit center is used
		// instead.
		IdentifiableView prof = financialArea.getChildForObjectID(org.getObjectID());

		if (prof == null && financialArea.hasProfitCenters()) {
			prof = ConsolidatableElementClientUtil.getFinancialAreaModel(financialArea).getConsolidatable(financialArea.getDefaultProfitCenterOID());
		}

		// Access needs all of these: time level access, permission on the area, permission on the
		// profit center when one was found, booking create/modify/delete, and access to the
		// default booking valuation level. This runs even when the enabling result above is false.
		boolean hasPerm = SecurityManager.current().hasPermission(
			SummaPermissions.createTimeLevelAccessPermission(getTimeLevel().getObjectID(), true));
		boolean faPerm = SecurityManager.current().hasPermission(
			ConsolidatableElementClientUtil.getPermission(financialArea, financialArea
				.getObjectID(), true, true));

		if (prof != null) {
			// The non-short-circuit & still evaluates the profit-center permission check when
			// faPerm is already false.
			faPerm = faPerm
				& SecurityManager.current().hasPermission(
					ConsolidatableElementClientUtil.getPermission(financialArea, prof
						.getObjectID(), true, true));
		}

		boolean bookPerm = SecurityManager.current().hasPermission(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES);
		boolean valuationAllowed = SummaPermissions.isValuationLevelAccessPermissionGranted(((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).getDefaultBookingValuationLevel(), true);

		setAccessPermitted(hasPerm && faPerm && bookPerm && valuationAllowed);
	}

	/**
	 * Builds FormData according to the concrete block type. Period blocks get PeriodFormData built
	 * from the month ranges of both the actual and the selected time level. Profit-center blocks
	 * get ProfitCenterFormData. Any other type throws.
	 */
	private FormData createFormData(FormBlockWizardItem newFormBlockWizardItem, FormBlockData blockData, TransactionCurrencyTreeDataNode formTransactionCurrency,
		IdentifiableView targetValuationLevel, IdentifiableView baseValuationLevel) {

		FormData newFormData;

		if (blockData instanceof PeriodFormBlockData) {
			PeriodFormData periodFormData = PeriodFormData.getDefault(formTransactionCurrency, targetValuationLevel, baseValuationLevel, DimensionAccess.getInstance().getActualTimeLevel()
				.getTimeLevelMonthRange(), getTimeLevel().getTimeLevelMonthRange());
			periodFormData.getPeriodFormParameter().setProfitCenter(newFormBlockWizardItem.getProfitCenter());
			// 2 = global mode, 1 = profit center mode
			periodFormData.getPeriodFormParameter().setProfitCenterMode(
				newFormBlockWizardItem.isGlobalSelected() ? (byte) 2 : (byte) 1);

			// Each of the three column flags either adds or removes its parameter, so the
			// always-shown set matches the wizard selection exactly rather than only growing.
			if (newFormBlockWizardItem.isColumnAccountSelected()) {
				periodFormData.getPeriodFormParameter().addShowParameterAllways("account");
			} else {
				periodFormData.getPeriodFormParameter().removeShowParameterAllways("account");
			}
			if (newFormBlockWizardItem.isColumnLegalEntityPartnerSelected()) {
				periodFormData.getPeriodFormParameter().addShowParameterAllways("legalEntityPartner");
			} else {
				periodFormData.getPeriodFormParameter().removeShowParameterAllways("legalEntityPartner");
			}
			if (newFormBlockWizardItem.isColumnProfitCenterSelected()) {
				periodFormData.getPeriodFormParameter().addShowParameterAllways("profitCenter");
			} else {
				periodFormData.getPeriodFormParameter().removeShowParameterAllways("profitCenter");
			}

			// Only block data that is an AbstractPeriodFormBlockData gets the display string of
			// the form name as its title.
			if (blockData instanceof AbstractPeriodFormBlockData) {
				((AbstractPeriodFormBlockData) blockData).setTitle(DisplayDataFormatContextManager.toDisplayString(newFormBlockWizardItem.getName()));
			}

			periodFormData.addBlock(blockData);
			newFormData = periodFormData;
		} else if (blockData instanceof ProfitCenterFormBlockData) {
			// This uses the area's default profit center and the selected time level's month
			// range. Only the account and legal-entity-partner flags are passed; the profit-center
			// column flag is not used here.
			ProfitCenterFormData profitCenterFormData = ProfitCenterFormData.getDefault(formTransactionCurrency, targetValuationLevel, baseValuationLevel, getFinancialArea()
				.getDefaultProfitCenterOID(), getTimeLevel().getTimeLevelMonthRange(), newFormBlockWizardItem.isColumnAccountSelected(),
				newFormBlockWizardItem.isColumnLegalEntityPartnerSelected());

			if (blockData instanceof AbstractProfitCenterFormBlockData) {
				((AbstractProfitCenterFormBlockData) blockData).setTitle(DisplayDataFormatContextManager.toDisplayString(newFormBlockWizardItem.getName()));
			}
			profitCenterFormData.addBlock(blockData);

			// In financial-section context the month is the first month of the period in the
			// dimension objects. Journal context leaves the default month.
			if (isJournalContext() == false) {
				Period newPeriod = getDimObjects().<PeriodDimObject>getObject(SummaKeys.Constants.Dimension.Periods).getPeriod();
				profitCenterFormData.getProfitCenterFormParameter().setMonth(
					newPeriod.getFirstMonth());
			}

			newFormData = profitCenterFormData;
		} else {
			// Block data of any other type ends creation with a ClassCastException.
			throw new ClassCastException();
		}

		return newFormData;
	}
}
