package com.calnolio.summa.client.program;

import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.time.MonthOfYear;
import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_report.Report;
import com.calnolio.fi_report.serialization.ReportSerializationException;
import com.calnolio.fi_report.serialization.ReportSerializationFactory;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.apps.ComponentToSwingWrapper;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogCreator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.function.Function;

import javax.swing.JComponent;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The {@link DPSectionTab} which displays the report.
 */
final class AssistantReportSectionTab extends DPSectionTab {

	/**
	 * One wrapper is reused across rebuilds: deactivate destroys it and the next rebuildReport
	 * initializes it again.
	 */
	private final ComponentToSwingWrapper reportWrapper = new ComponentToSwingWrapper();

	/**
	 * Held in a field so deactivate can remove exactly the listener that activate added.
	 */
	private final PropertyChangeListener reportListener = evt -> rebuildReport();

	private DPSectionModel sectionModel;

	private final AssistantReportUIContext reportContext;

	private final Localizable localizable;

	AssistantReportSectionTab() {
		super(UIText.DE("Bericht"));

		this.reportContext = new AssistantReportUIContext();
		// Kept in a field because the locale manager is given only a weak reference to it; without
		// this holder it could be collected and locale updates would stop reaching the report
		// context.
		this.localizable = this.reportContext::updateToCurrentSettings;
	}

	@Override
	protected void initDPSection(DPSection section) {
		UILocaleManager.getInstance().addLocalizableWeakReference(localizable);
		// sectionModel stays null until this runs, so activate, deactivate and rebuildReport all
		// require initDPSection to have been called first.
		sectionModel = section.getDPSectionModel();
	}

	@Override
	protected void activate() {
		// The listener reports only later changes, so the current report is built immediately as
		// well.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("report", reportListener);
		rebuildReport();
	}

	@Override
	protected void deactivate() {
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("report", reportListener);
		// Destroys the report component while the tab is hidden; activate rebuilds it from the
		// model.
		reportWrapper.destroy();
	}

	@Override
	protected void initUI() {
		// Lets the single cell (0,0) grow to the full tab size.
		addColToFillIfSpaceAvailable(0);
		addRowToFillIfSpaceAvailable(0);
	}

	private void rebuildReport() {
		// Clears the old report or fallback caption so cell (0,0) only ever holds one component.
		removeAll();
		JComponent component;
		try {
			// The "report" property must hold a byte[]; any other type throws ClassCastException,
			// which is not caught here. Only serialization failures fall back to the caption.
			final Report report = (Report) ReportSerializationFactory
					.fromData(IByteList.of((byte[]) sectionModel.getValue("report")));
			reportWrapper.initUI(report.getReportComponent(this::showSplitUpDialog, reportContext));
			component = reportWrapper;
		} catch (ReportSerializationException e) {
			LNExceptionDialogCreator.newDialog(sectionModel.getContext())
					.withTitle(this.getTitle())
					.withMessage(Text.valueOf(e.getMessage()))
					.withThrowable(e)
					.show();
			// Placeholder so the tab is never left empty after a failed deserialization.
			component = LNLabel.createCaption(UIText.DE("Keine Anzeige"));
		}
		add(0, 0, component, FormAlignment.BOTH_FILL);
		// Needed after swapping children so the new component gets laid out.
		this.revalidate();
	}

	/**
	 * Called back by the report component. Every NamedRef must resolve to a node of the expected
	 * type, otherwise resolveDimensionNode throws IllegalStateException and no dialog is shown.
	 */
	private void showSplitUpDialog(@NotNull NamedRef account, @NotNull NamedRef organisationElement,
								   @NotNull NamedRef dataLevel, @NotNull NamedRef adjustmentLevel,
								   @NotNull NamedRef transactionCurrency, @NotNull NamedRef reportingCurrency,
								   @NotNull NamedRef partner, @NotNull MonthOfYearInterval timerange) {
		final UIContext context = sectionModel.getContext();
		final DimensionAccess dimAccess = DimensionAccess.getInstance();
		// The interval's first and last months become the start and end of the dialog's month
		// range.
		MonthOfYear from = timerange.first();
		MonthOfYear to = timerange.last();
		// The organisation element is resolved as the first reference node that points to the
		// given OID with a consolidation booking level, not as the element itself.
		AccountValueSplitUpDialogCreator.showDialog(context.getUiContainer(), context, (ClarkAppFrameViewConfig) context.getAppFrameViewConfig(),
				resolveDimensionNode("Accounts", AccountTreeDataNode.class, account,
						id -> AccountManager.getInstance().getAccount(id)),
				resolveDimensionNode("OrganisationElement", OrganisationElementReferenceTreeDataNode.class, organisationElement,
						id -> AccountValueSplitUpDialogCreator.findFirstReference(ref -> isMatchingBookingLevel(ref, id))),
				resolveDimensionNode("DataLevel", TimeLevelTreeDataNode.class, dataLevel,
						id -> dimAccess.getTimeLevel(id)),
				resolveDimensionNode("AdjustmentLevel", TreeDataNode.class, adjustmentLevel,
						id -> dimAccess.getValuationLevelTreeDataModel().getValuationLevelOrFolder(id)),
				resolveDimensionNode("TransactionCurrency", TransactionCurrencyTreeDataNode.class, transactionCurrency,
						id -> dimAccess.getCurrency2TreeDataModel().getCurrencyElement(id)),
				resolveDimensionNode("ReportingCurrency", DisplayCurrencyTreeDataNode.class, reportingCurrency,
						id -> dimAccess.getCurrency2TreeDataModel().getCurrencyElement(id)),
				resolveDimensionNode("Partner", LegalEntityPartnerItemTreeDataNode.class, partner,
						id -> dimAccess.getLegalEntityPartnerDataModel().getTreeDataNodeForOID(id)),
				PeriodFactory.createMonthRange(Month.create(from.year(), from.month()), Month.create(to.year(), to.month())));
	}

	/**
	 * Returns whether the {@code reference} is of the correct {@link BookingValuationLevelType} and points to the given
	 * {@code organisationElementId}.
	 *
	 * @param reference The {@link OrganisationElementReferenceTreeDataNode} in question.
	 * @param organisationElementId The object ID the reference has to point to.
	 * @return {@code true} iff the {@code reference} is of {@link BookingValuationLevelType#CONSOLIDATION_BOOKING}
	 *         or {@link BookingValuationLevelType#INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING}
	 *         and points to {@code organisationElementId}
	 */
	private boolean isMatchingBookingLevel(@NotNull OrganisationElementReferenceTreeDataNode reference, long organisationElementId) {
		final BookingValuationLevelType bookingLevel = reference.getBookingValuationLevelType();
		return reference.getTargetOID() == organisationElementId && (
				bookingLevel == BookingValuationLevelType.CONSOLIDATION_BOOKING
						|| bookingLevel == BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
	}

	/**
	 * Reads the {@link TreeDataNode} with the id of the given {@code ref} via the given {@code lookup} and casts it to the
	 * given expected type.
	 *
	 * @param dimension The name of the dimension, used in error messages.
	 * @param type The class to which the node shall be cast.
	 * @param ref The {@link NamedRef} from which the id will be used as input for the given lookup.
	 * @param lookup The function which returns the respective {@link TreeDataNode} according to an {@code long} ID.
	 * @param <T> The type to which the {@link TreeDataNode} shall be cast.
	 * @return The found node, cast to {@code type}.
	 * @throws IllegalStateException If no node with the given id was found by {@code lookup} or the found node is not of type {@code type}.
	 */
	@NotNull
	private static <T> T resolveDimensionNode(@NotNull String dimension, @NotNull Class<T> type, @NotNull NamedRef ref, @NotNull Function<Long, TreeDataNode> lookup) {
		// The long OID is boxed to Long for the Function.
		final TreeDataNode res = lookup.apply(ref.oid());
		if (res == null) {
			throw new IllegalStateException("ObjectId '" + ref.oid() + "' not found in dimension " + dimension);
		}
		if (!type.isInstance(res)) {
			// res is non-null here, so getClass is safe; after this check the cast below cannot
			// fail.
			throw new IllegalStateException("Object with id '" + ref.oid() + "' of class " + res.getClass() + "' found but class doesn't match expected class: " + type.toString());
		}
		return type.cast(res);
	}
}
