/*
 * Builds and shows a dialog that lists bookings as an explorer tree for either a set of object IDs
 * or a report, filtered by ledger, transaction currency and period range. showDialog creates an
 * instance, seeds it through one of the two init methods, and buildAndShow wires the dialog hooks:
 * showing attaches the listeners and runs the first load, closing detaches them, and cancelling
 * aborts edits first. Each load fetches a BookingBlueSheetTreeContainer from JournalServlet for
 * the selected ledger and currency, then refreshSection swaps in a new explorer section. Ledger
 * and currency changes reload from the server, while period range changes only update the current
 * tree view model. treeContainer and sectionHolder always hold the latest load and are shared by
 * printing and the header.
 */
package com.calnolio.summa.client.sections.journal.bookingbluesheet;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.editcontrol.KeepsEditingException;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.SortedExplorerViewModel;
import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.time.DayRange;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.print.AbstractAppFrameViewConfigScalablePrintHandler;
import com.calnolio.lisa.util.print.HeaderFooter;
import com.calnolio.lisa.util.print.PrintService;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.util.print.StringHeaderFooterPart;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.PeriodRangeComboBox;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.periodrange.DefaultPeriodRangeComboBoxModel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.container.BookingBlueSheetTreeContainer;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.BookingBlueSheetNode;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.interval.DateInterval;
import ln.base_data.time.point.Date;
import ln.base_util.Util;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Dialog for booking bluesheet. Provides control fields and creates a {@link DefaultExplorerDetailSection} with a
 * sorted {@link BookingBlueSheetTreeViewModel}.
 */
public class BookingBlueSheetDialogCreator {

	/**
	 * Print key handed to the print handler together with viewConfig; it is the same for every
	 * instance.
	 */
	private static final String printingKey = "bookingBlueSheetPrintingKey";

	/**
	 * Result of createCopy on the config passed to the constructor; the currency field, each
	 * section and printing all use this copy.
	 */
	private AppFrameViewConfig viewConfig;

	/**
	 * Dialog content: control fields on top, detailPanel filling the middle, buttons at the
	 * bottom.
	 */
	private final LNPanel contentPanel = new LNPanel();
	/**
	 * Hosts the current explorer section; refreshSection lays the new section into it on every
	 * load.
	 */
	private final LNPanel detailPanel = new LNPanel();

	private final LNButton printButton = new LNButton(UIText.DE("&_Drucken"), Symbol.PRINT_16);
	private final LNButton closeButton = new LNButton(UIText.DE("&_Beenden"));
	private final LNLabel journalCaption = LNLabel.createCaption(UIText.DE("Journal:"));
	private final LNLabel journalLabel = LNLabel.createText(Text.NIL);
	private final PeriodRangeComboBox periodRangeBox = new PeriodRangeComboBox();
	/**
	 * Model behind periodRangeBox; its maximum and selected range are set from the booking range
	 * only on the first successful load.
	 */
	private final DefaultPeriodRangeComboBoxModel periodRangeModel = new DefaultPeriodRangeComboBoxModel();

	/**
	 * Offers a default-transaction-currency placeholder entry; getSelectedOrDefaultCurrency
	 * resolves that entry to the financial area's default currency.
	 */
	private final TransactionCurrencySelectionField currencySelectionField =
			TransactionCurrencySelectionField.createWithDefaultTransactionCurrencyPlaceHolder(true);

	/**
	 * Created by createLedgerSelection during buildLayout, so it exists before addListeners,
	 * createLoadCall or updateEditState read it.
	 */
	private ListSelectionField ledgerSelectionField;

	/**
	 * Result of the latest load; a cancelled or failed load sets it to null, and the print header
	 * is then left empty.
	 */
	private BookingBlueSheetTreeContainer treeContainer;
	/**
	 * Null until the first successful load; refreshSection uses that null to detect the first
	 * load.
	 */
	private SectionHolder sectionHolder;

	/**
	 * Taken from the UIContext's own view config rather than the one passed in; supplies the
	 * general ledger OID and the default currency OID.
	 */
	private final FinancialAreaTreeDataNode financialArea;
	
	private final UIContext uiContext;

	private final TreeSelectionFieldModel.SelectionListener currencySelectionListener = (oldPathHolder, newPathHolder) -> {
		// On a real selection change, the raw node, possibly the placeholder, is set on the
		// current view model before the reload builds a new section.
		if (!Util.equals(oldPathHolder, newPathHolder)) {
			sectionHolder.treeViewModel.setTransactionCurrency((TransactionCurrencyTreeDataNode)newPathHolder.getTreePath().getLastPathComponent());
			reloadTree();
		}
	};

	private PropertyChangeListener periodRangeListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// Guarded because the listener can fire before the first load has created a section;
			// no server reload happens here.
			if (sectionHolder != null) {
				sectionHolder.treeViewModel.setPeriodRange(periodRangeModel.getSelectedPeriodRange());
			}
		}
	};

	private final PropertyChangeListener ledgerChangeListener = e -> {
		// The tree container depends on the ledger OID, so a changed ledger needs a fresh load.
		if (!Util.equals(e.getOldValue(), e.getNewValue())) {
			reloadTree();
		}
	};

	/**
	 * Exactly one of objectIDSet and reportData is set, by initWithObjectIds or initWithReport;
	 * createLoadCall picks the servlet overload by checking reportData for null.
	 */
	private Set<Long> objectIDSet;
	private MyReportData reportData;
	private JournalKey journalKey;
	/**
	 * Starts true and is cleared once the user agrees to load an oversized result; it is never set
	 * back, so later reloads of the same dialog stay unrestricted.
	 */
	private boolean restrictResultSize = true;

	/**
	 * Shows a new dialog with a {@link BookingBlueSheetDialogCreator} for the given set of objectIDs
	 *
	 * @param context the ui context for display and server access
	 * @param appFrameViewConfig the appFrameViewConfig for the new section.
	 * @param objectIDSet set of objectIDs whose bookings are shown
	 * @param journalKey the journal shown in the caption, if any.
	 */
	public static void showDialog(UIContext context, AppFrameViewConfig appFrameViewConfig,
			Set<Long> objectIDSet, JournalKey journalKey) {
		// Constructing the instance builds the full layout before the object IDs and journal key
		// are set.
		BookingBlueSheetDialogCreator creator = new BookingBlueSheetDialogCreator(context,
				appFrameViewConfig);
		creator.initWithObjectIds(objectIDSet, journalKey);
		buildAndShow(context, creator);
	}

	/**
	 * Shows a new dialog with a {@link BookingBlueSheetDialogCreator} for the given report, as part of a 'journal'
	 *
	 * @param context the ui context for display and server access
	 * @param appFrameViewConfig the appFrameViewConfig for the new section.
	 * @param report report data whose bookings are shown
	 * @param journalKey the journal shown in the caption, if any.
	 */
	public static void showDialog(UIContext context, AppFrameViewConfig appFrameViewConfig,
			MyReportData report, JournalKey journalKey) {
		BookingBlueSheetDialogCreator creator = new BookingBlueSheetDialogCreator(context,
				appFrameViewConfig);
		creator.initWithReport(report, journalKey);
		buildAndShow(context, creator);
	}

	private static void buildAndShow(UIContext uiContext, BookingBlueSheetDialogCreator creator) {
		// The close button is the default button. onShow hands loadAndThen a runnable that runs
		// only after a successful first load, onClose detaches listeners, and onCancel aborts
		// pending edits before continuing.
		DialogBuilder.forSimple(uiContext)
				.owner(uiContext.getXWindow())
				.title(UIText.DE("Buchungs\u00fcbersicht"))
				.minimumSize(1000, 600)
				.content(creator.contentPanel)
				.defaultButton(creator.closeButton)
				.onShow(creator::loadAndThen)
				.onClose(creator::deactivate)
				.onCancel(creator::abortEditsAndRun)
				.create()
				.show();
	}

	/**
	 * Constructor.
	 *
	 * @param uiContext the ui context for display and server access
	 * @param appFrameViewConfig
	 *            the appFrameViewConfig for the new section.
	 */
	private BookingBlueSheetDialogCreator(UIContext uiContext, AppFrameViewConfig appFrameViewConfig) {
		this.uiContext = uiContext;
		// Assumes the context's view config is a ClarkAppFrameViewConfig and that its journal
		// consolidatable is a financial area; otherwise the casts throw.
		financialArea = (FinancialAreaTreeDataNode) ((ClarkAppFrameViewConfig) uiContext.getAppFrameViewConfig())
				.getJournalConsolidatable();
		initialize(appFrameViewConfig, uiContext);
	}

	/**
	 * Initializes this with the given data and updates the journal label.
	 */
	private void initWithObjectIds(Set<Long> objectIDSet, JournalKey journalKey) {
		this.objectIDSet = objectIDSet;
		this.journalKey = journalKey;
		// Shows or hides the journal caption to match whether a journal key was given.
		updateJournalLabel();
	}

	/**
	 * Initializes this with the given data and updates the journal label.
	 */
	private void initWithReport(MyReportData report, JournalKey journalKey) {
		this.reportData = report;
		this.journalKey = journalKey;
		updateJournalLabel();
	}

	/**
	 * addListeners and load; runs the given runnable if loading succeeded.
	 */
	private void loadAndThen(@NotNull Runnable onSuccess) {
		// Listeners are attached before the first load, and that load is started directly here
		// rather than through a listener.
		addListeners();
		// A cancelled or failed load returns false, so onSuccess is skipped.
		if (reloadTree()) {
			onSuccess.run();
		}
	}

	/**
	 * remove any listeners and deselect the section.
	 */
	private void deactivate() {
		removeListeners();
	}

	/**
	 * abort any pending edits (on current detail pane), then run the given runnable.
	 * 
	 * @param runnable the task to be run after abort edits.
	 */
	private void abortEditsAndRun(Runnable runnable) {
		abortEdits();
		runnable.run();
	}

	/**
	 * abort any pending edits
	 */
	private void abortEdits() {
		// A KeepsEditingException is swallowed so the cancel runnable still runs.
		try {
			sectionHolder.section.getDetailPanel().getPanelStateController().abortChanges();
		} catch (KeepsEditingException e) {
			// ignore;
		}
	}

	/**
	 * Adds required listeners.
	 */
	private void addListeners() {
		currencySelectionField.addSelectionListener(currencySelectionListener);
		// The listener is attached before activation so that no selection event fired by
		// activating is missed.
		currencySelectionField.activate();
		ledgerSelectionField.getOriginalModel().getPropertyChangeFacade().addPropertyChangeListener(ledgerChangeListener);
		// Only changes of the selectedPeriodRange property reach periodRangeListener.
		periodRangeModel.getPropertyChangeFacade().addPropertyChangeListener("selectedPeriodRange",
				periodRangeListener);
	}

	/**
	 * Removes required listeners.
	 */
	private void removeListeners() {
		// The current section is deselected before the listeners are detached.
		setSectionSelected(false);
		currencySelectionField.removeSelectionListener(currencySelectionListener);
		currencySelectionField.deactivate();
		ledgerSelectionField.getOriginalModel().getPropertyChangeFacade().removePropertyChangeListener(ledgerChangeListener);
		periodRangeModel.getPropertyChangeFacade().removePropertyChangeListener(
				"selectedPeriodRange", periodRangeListener);
	}

	private void updateJournalLabel() {
		journalCaption.setVisible(journalKey != null);
		journalLabel.setVisible(journalKey != null);
		// Without a journal key, both labels stay hidden and no lookup is made.
		if (journalKey != null) {
			FinancialAreaTreeDataNode faNode = ConsolidatableElementClientUtil
				.getFinancialArea(journalKey.getFinancialAreaOID());
			TreeDataNode tlNode = DimensionAccess.getInstance().getTimeLevelOrFolder(journalKey.getTimeLevelOID());
			UITranslationService translationService = UILocaleManager.getTranslationService();
			// If either the financial area or the time level cannot be found, the label keeps its
			// previous text but remains visible.
			if (tlNode != null && faNode != null) {
				// %1 becomes the translated financial area name and %2 the translated time level
				// name.
				this.journalLabel.setText(UIText.textDE("Journal f\u00fcr %1 (%2)") //
					.param("%1", ModelLocaleManager.getInstance().translate(faNode.getObjectID(), faNode.getNameData(),
							translationService)) //
					.param("%2", ModelLocaleManager.getInstance().translate(tlNode.getObjectID(), tlNode.getNameData(),
							translationService)) //
					.build());
			}
		}
	}

	/**
	 * Initializes the view config copy, the selection fields and the layout.
	 */
	private void initialize(AppFrameViewConfig appFrameViewConfig, UIContext uiContext) {
		this.viewConfig = (AppFrameViewConfig)appFrameViewConfig.createCopy();
		periodRangeBox.setPeriodRangeComboBoxModel(periodRangeModel);
		currencySelectionField.initSelectionFieldAndIncludeHyperLink(uiContext, this.viewConfig);
		
		// Preselects the default transaction currency; the selection listener is not attached yet,
		// so this triggers no load.
		currencySelectionField.setSelectedCurrency(CurrencyClientUtil.findDefaultTransactionCurrency());
		
		buildLayout();
	}

	/**
	 * Builds layout.
	 */
	private void buildLayout() {
		printButton.addActionListener(e -> printPreview());
		// Cancels the enclosing dialog, so closing goes through the onCancel hook and aborts
		// pending edits.
		closeButton.addActionListener(e -> LNSwingUtilities.getXDialogAncestor(contentPanel).cancel());
		closeButton.setDefaultCapable(true);
		LNPanel topPanel = new LNPanel();
		periodRangeBox.setComboBoxMinimumSize(new Dimension(100, 0));
		FormLayout topGroup = FormLayout.createEmbeddedDefault(topPanel);
		// Incremented after each second-column entry, giving four rows 0 to 3: journal, period
		// range, ledger and currency.
		int row = 0;
		topGroup.add(0, row, journalCaption, FormLayout.LABEL_WEST);
		topGroup.add(1, row++, journalLabel, FormLayout.HORIZONTAL_FILL);
		topGroup.add(0, row, LNLabel.createCaption(UIText.DE("Anzeige der Buchungen im Zeitraum:")),
				FormLayout.LABEL_WEST);
		topGroup.add(1, row++, periodRangeBox, FormLayout.HORIZONTAL_FILL);
		topGroup.add(0, row, LNLabel.createCaption(UIText.DE("Arbeitsbereich:")), FormLayout.LABEL_WEST);
		topGroup.add(1, row++, createLedgerSelection());
		topGroup.add(0, row, LNLabel.createCaption(UIText.DE("W\u00e4hrung:")), FormLayout.LABEL_WEST);
		topGroup.add(1, row, currencySelectionField);

		LNPanel buttonPanel = new LNPanel();
		HorizontalFormFlowLayout buttonGroup = HorizontalFormFlowLayout.createEmbeddedDefault(buttonPanel);
		// Putting the print button in the fillable column aligned east pushes both buttons to the
		// right edge.
		buttonGroup.addFillableColumn(printButton, HorizontalFormFlowLayout.EAST);
		buttonGroup.addColumn(closeButton);

		VerticalFormFlowLayout flowLayout = VerticalFormFlowLayout.createDefault(contentPanel);
		flowLayout.addRow(topPanel);
		// The detail panel takes the extra height and is also the row that shrinks first when
		// space is short.
		flowLayout.addFillableRow(detailPanel);
		flowLayout.addRow(buttonPanel);
		flowLayout.setCrunchableRow(detailPanel, 0);
	}

	private Component createLedgerSelection() {
		// Ledger models surrounding the financial area's general ledger; createLoadCall and
		// updateEditState cast the selected entry to FinancialPositionModelTreeDataNode.
		List surroundingAnOibilanzModels = StatisticsUtil
				.getSurroundingLedgerModels(financialArea.getGeneralLedgerOID());
		ledgerSelectionField = new ListSelectionField(surroundingAnOibilanzModels);
		ledgerSelectionField.activate();
		return ledgerSelectionField;
	}

	private TransactionCurrencyTreeDataNode getDefaultCurrency() {
		return CurrencyClientUtil.findTransactionCurrency(financialArea.getDefaultTransactionCurrencyOID());
	}

	private TransactionCurrencyTreeDataNode getSelectedOrDefaultCurrency() {
		TransactionCurrencyTreeDataNode tcNode = getSelectedCurrency();
		// The placeholder entry stands for the financial area's default, so it is swapped for the
		// real currency node before its object ID is used.
		return tcNode.isDefaultTransactionCurrencyPlaceHolder() ? getDefaultCurrency() : tcNode;
	}

	/**
	 * Handles print action.
	 */
	private void printPreview() {
		// The overrides read sectionHolder when printing runs, so the preview always shows the
		// section current at that moment.
		AbstractAppFrameViewConfigScalablePrintHandler printHandler = new AbstractAppFrameViewConfigScalablePrintHandler(printingKey, viewConfig) {
			@Override
			public PrintableComponent getPrintableComponent() {
				return sectionHolder.section.getPrintableComponent();
			}
			@Override
			public HeaderFooter getHeader() {
				return sectionHolder.section.getHeader();
			}
		};
		PrintService.showPrintPreviewDialog(contentPanel.getXWindow(), uiContext, printHandler);
	}

	/**
	 * Loads the tree container. If the result is too big, asks the user and reloads without size restriction. Shows errors.
	 *
	 * @return tree container or null if cancelled or error.
	 */
	private BookingBlueSheetTreeContainer loadTreeContainer() {
		try {
			// The first attempt uses the current restrictResultSize, which is true unless an
			// earlier oversized load was confirmed.
			return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext, UIText.DE("Bitte warten"),
					createLoadCall());
		} catch (ServerAccessException e) {
			String errorCode = e.getErrorCode();
			// The server reports an oversized result through an error code with this prefix
			// followed by the size; for example, a code ending in "5000" shows 5000 in the
			// question.
			if (errorCode != null && errorCode.startsWith("KEY_ResultTooBig: ")) {
				String resultSize = errorCode.substring("KEY_ResultTooBig: ".length());
				// Answering no returns null, which reloadTree treats like a cancelled load.
				if (!LNOptionPane.showYesNoDialog(getDialogWindow(), UIText.DE("Buchungs\u00fcbersicht anzeigen"),
						UITextBlock.textDE("Der Buchungs\u00fcbersichtsbaum ist sehr gro\u00df ( >%1) Eintr\u00e4ge. Dies kann eine Weile dauern.\n" +
										   "Wollen Sie fortfahren?").param("%1", Text.valueOf(resultSize)).build())) {
					return null;
				}
				try {
					// Cleared before the retry so the new call asks for the unrestricted result;
					// the flag stays cleared afterwards.
					restrictResultSize = false;
					return ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext,
							UIText.DE("Bitte warten"), createLoadCall());
				} catch (ServerAccessException ex) {
					ServerAccessUIUtil.showErrorMessage(uiContext, ex);
					return null;
				}
			}
			// Reached for any other error code, or for a null one.
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			return null;
		}
	}

	@NotNull
	private XWindow getDialogWindow() {
		// Uses the dialog window once it is visible and the context window before that, for
		// example during the first load; requireNonNull throws if the chosen window is null.
		return Objects.requireNonNull(
				contentPanel.getXWindow().isVisible() ? contentPanel.getXWindow() : uiContext.getXWindow());
	}

	private ServerAccessCall<BookingBlueSheetTreeContainer> createLoadCall() {
		Object selectedAnOibilanzModel = ledgerSelectionField.getSelectedItem();
		assert (selectedAnOibilanzModel != null);
		// Ledger and currency are captured when the call is created, while objectIDSet,
		// reportData, journalKey and restrictResultSize are read from fields only when the call
		// runs.
		final long anORef = ((FinancialPositionModelTreeDataNode) selectedAnOibilanzModel).getObjectID();
		TransactionCurrencyTreeDataNode selectedWaehrung = getSelectedOrDefaultCurrency();
		// load tree container from server
		if (reportData == null) {
			return () -> ServletAccess.get(JournalServlet.class).readBookingBlueSheetTreeContainer(anORef,
					selectedWaehrung.getObjectID(), objectIDSet, this.restrictResultSize);
		} else {
			// The report variant also passes the journal key to the servlet.
			return () -> ServletAccess.get(JournalServlet.class).readBookingBlueSheetTreeContainer(anORef,
					selectedWaehrung.getObjectID(), reportData, journalKey, this.restrictResultSize);
		}
	}

	/**
	 * Reloads the tree after special field changed and handles error.
	 * @return true if tree was loaded successfully
	 */
	private boolean reloadTree() {
		// A failed or cancelled load also overwrites the previous container with null, while the
		// old section stays in place.
		treeContainer = loadTreeContainer();
		if (treeContainer == null) {
			return false;
		}

		// Printing is disabled while the loaded container is marked invalid.
		printButton.setUsable(!treeContainer.isInvalid());

		updateEditState();
		return true;
	}

	/**
	 * Determines the edit state from the selected ledger and refreshes the section.
	 */
	private void updateEditState() {

		Object selectedAnOibilanzModel = ledgerSelectionField.getSelectedItem();
		assert (selectedAnOibilanzModel != null);
		// Editable only for a general ledger; the debit-equals-credit check is read only in that
		// case. For example, a general ledger whose config reports debit not equal to credit
		// yields false.
		boolean editable = ((FinancialPositionModelTreeDataNode) selectedAnOibilanzModel).getPositionModelType()
				== PositionModelType.General_Ledger;
		boolean isDcBalanced = editable && ((FinancialPositionModelTreeDataNode) selectedAnOibilanzModel).getConfigContainer()
				.isDebitEqualsCredit();
		refreshSection(editable && isDcBalanced); // editable and balanced
	}

	/**
	 * Creates a new section for the loaded tree and replaces the current one. On first load, initializes the period
	 * range from the booking range.
	 * @param enabled true if the selected ledger is a general ledger with debit equal to credit
	 */
	private void refreshSection(boolean enabled) {

		TreeDataModel treeDataModel = treeContainer.getTreeDataModel();
		// Only the first load derives the period range from the bookings, so later reloads keep
		// the user's selection.
		if (sectionHolder == null) {
			DateInterval bookingRange = treeContainer.getBookingRange();
			// A NIL booking range falls back to the first and last day of the actual time level's
			// month range.
			if (bookingRange.isNIL()) {
				// no booking range: use the months of the actual time level
				MonthRange dfmr = DimensionAccess.getInstance().getActualTimeLevelMonthRange();
				bookingRange = DateInterval.valueOf(LisaTimeUtil.toDate(dfmr.getFirstDay()),
						LisaTimeUtil.toDate(dfmr.getLastDay()));
			}
			// Dates are reduced to whole months: a range from the middle of one month to the
			// middle of a later month becomes every month from the first through the last.
			MonthRange range = PeriodFactory.createMonthRange(
					Month.create(((Date) bookingRange.getStart()).getYear(), ((Date) bookingRange.getStart()).getMonth()),
					Month.create(((Date) bookingRange.getEnd()).getYear(), ((Date) bookingRange.getEnd()).getMonth()));
			periodRangeModel.setMaxPeriodRange(range);
			periodRangeModel.setSelectedPeriodRange(range);
		}

		// The new section is built before the old one is hidden and deselected, and only then is
		// the new one selected.
		SectionHolder newSectionHolder = createSection(treeDataModel, enabled);
		if (sectionHolder != null) {
			sectionHolder.section.setVisible(false);
			setSectionSelected(false);
		}
		sectionHolder = newSectionHolder;
		setSectionSelected(true);

		// A new view model knows nothing of the chosen period, so the selected range is passed on
		// here.
		sectionHolder.treeViewModel.setPeriodRange(periodRangeModel.getSelectedPeriodRange());

		// A fresh embedded layout is created on detailPanel each time, with the new section as its
		// fillable row.
		VerticalFormFlowLayout.createEmbeddedDefault(detailPanel).addFillableRow(sectionHolder.section);
	}

	/**
	 * @return the treeContainer
	 */
	private BookingBlueSheetTreeContainer getTreeContainer() {
		return treeContainer;
	}

	private TransactionCurrencyTreeDataNode getSelectedCurrency() {
		return currencySelectionField.getSelectedCurrency();
	}

	/**
	 * Creates an explorer section for the given tree data model.
	 */
	private SectionHolder createSection(TreeDataModel treeDataModel, boolean enabled) {
		// The section is bound to the dialog that encloses contentPanel, so the panel must already
		// be inside the dialog.
		SectionGeneratorConfig sectionGeneratorConfig = new SectionGeneratorConfig(
				LNSwingUtilities.getXDialogAncestor(contentPanel), uiContext.getUiContainer(), viewConfig);
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(sectionGeneratorConfig,
				new UILocaleNameSupport(UIName.DE("Buchungs\u00fcbersicht")));

		BookingBlueSheetTreeViewModel treeViewModel = new BookingBlueSheetTreeViewModel(treeDataModel,
				getSelectedOrDefaultCurrency(), section.getExplorerContext(), enabled);
		// Only the explorer is shown; the detail panel starts hidden and cannot be closed by the
		// user.
		section.setDetailPanelVisible(false);
		section.setCloseDetailPanelAvailable(false);
		section.getExplorer().setFormatModel(new BookingBlueSheetTreeViewModel.FormatModel());
		// The sorted model wraps the tree view model and uses the booking node comparator; the
		// unsorted tree view model also serves as the control model.
		SortedExplorerViewModel sortedViewModel = new SortedExplorerViewModel(treeViewModel,
				AccountManager.multiDimViewModelComparator);
		sortedViewModel.setComparator(BookingBlueSheetNode.myComparator);
		section.getExplorer().setViewModel(sortedViewModel);
		section.getExplorer().setControlModel(treeViewModel);
		section.getExplorer().setHeaderFooterCreator(new BookingHeaderCreator());
		// The root stays hidden, and the tree is expanded to a depth of 1000 levels, which opens
		// practically every node.
		section.getExplorer().setRootVisible(false);
		section.getExplorer().showLevels(1000);
		return new SectionHolder(treeViewModel, section);
	}

	/**
	 * Notifies the detail panel and the explorer of the current section, if present, about selection or deselection.
	 * @param selected new selected state
	 */
	private void setSectionSelected(boolean selected) {
		// Detail panel and explorer are each null-checked, but sectionHolder must already be set.
		DefaultExplorerDetailSection section = sectionHolder.section;
		if (selected) {
			if (section.getDetailPanel() != null) {
				section.getDetailPanel().sectionSelected();
			}
			if (section.getExplorer() != null) {
				section.getExplorer().sectionSelected();
			}
		} else {
			if (section.getDetailPanel() != null) {
				section.getDetailPanel().sectionDeselected();
			}
			if (section.getExplorer() != null) {
				section.getExplorer().sectionDeselected();
			}
		}
	}

	/**
	 * Holds elements of created perspective.
	 */
	private static final class SectionHolder {
		private final BookingBlueSheetTreeViewModel treeViewModel;
		private final DefaultExplorerDetailSection section;
		/**
		 * Constructor.
		 * 
		 * @param treeViewModel
		 *            BookingBlueSheetTreeViewModel created
		 * @param section
		 *            DefaultExplorerDetailSection created
		 */
		private SectionHolder(BookingBlueSheetTreeViewModel treeViewModel,
				DefaultExplorerDetailSection section) {
			this.treeViewModel = treeViewModel;
			this.section = section;
		}
	}

	/**
	 * Builds the print header from the latest tree container: booking range short name, valuation
	 * levels, time level, financial area and currency, joined with ", ".
	 */
	private class BookingHeaderCreator implements Explorer.HeaderCreator {

		@Override
		public HeaderFooter createHeader() {
			BookingBlueSheetTreeContainer treeContainer = getTreeContainer();
			StringBuilder sb;
			if (treeContainer != null) {
				// The booking range must convert to a DayRange; requireNonNull throws if the
				// conversion gives null.
				sb = new StringBuilder(((DayRange) Objects.requireNonNull(LisaTimeUtil.toDayRange(treeContainer.getBookingRange())))
						.getShortName());
				for (ValuationLevelTreeDataNode valuationLevelTreeDataNode : (Set<ValuationLevelTreeDataNode>) (Set) treeContainer.getValuationLevelSet()) {
					sb.append(", ").append(valuationLevelTreeDataNode);
				}
				sb.append(", ").append(treeContainer.getTimeLevel());
				sb.append(", ").append(treeContainer.getFinancialArea());
				sb.append(", ").append(getSelectedOrDefaultCurrency());
			} else {
				// No container after a failed or cancelled load: the header text is left empty.
				sb = new StringBuilder();
			}

			StringHeaderFooterPart shfp = new StringHeaderFooterPart(Text.valueOf(sb.toString()));
			shfp.setFont(LookAndFeel.FONT_PRINT_HEADER);
			// The single text part is placed in the center of the header, using the print header
			// font.
			HeaderFooter hf = new HeaderFooter(true);
			hf.setCenterComponent(shfp);
			return hf;
		}
	}
}
