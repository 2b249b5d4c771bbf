package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPCommitListener;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellControllerAdapter;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.JournalNavigationPoint;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpCellFormats;
import com.calnolio.summa.shared.container.splitup.userobject.SplitUpRowUserObject;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The posting panel of the split-up dialog: a sheet with the start value, the postings month by
 * month and the month sums of the account value, rendered by the renderer for the account's unit
 * (currency, quantity or percentage). A "new" button offers to book further postings.
 */
final class CurrencyResolver {

	/** Asked for the actions creating postings, and told when postings were deleted. */
	interface BusinessEventListener {

		UserActionList businessEventCreationTriggered(DPCommitListener commitListener);

		void businessEventDeletionTriggered();
	}

	/** Told when a posting made through the panel was committed. */
	interface CommitListener {

		void commitSucceed();
	}

	/** Told when the panel shows new content or changed its state. */
	interface PostingPanelListener {

		void postingPanelUpdated();

		void postingPanelUsabilityOrVisibilityChanged();
	}

	private final ClarkAppFrameViewConfig viewConfig;
	private final UIContext uiContext;
	private final Supplier<XDialog> dialogSupplier;
	private final LNPanel panel = new LNPanel(new BorderLayout());
	private final SheetTable sheetTable = new SheetTable();
	private final LNButton newButton = LNButton.createToolbarButton(UIText.DE("Neu"), Symbol.NIL, UIText.DE("Neue Buchung"));
	private final List<BusinessEventListener> businessEventListeners = new CopyOnWriteArrayList<>();
	private final List<CommitListener> commitListeners = new CopyOnWriteArrayList<>();
	private final List<PostingPanelListener> postingPanelListeners = new CopyOnWriteArrayList<>();
	private SplitUpFacade facade;
	private ClientSplitUpKeyDimensionHolder keyDimensionHolder;
	private boolean loading;

	/**
	 * @param dialogSupplier the dialog the panel is shown in; asked only once the dialog exists
	 */
	CurrencyResolver(@NotNull ClarkAppFrameViewConfig viewConfig, @NotNull UIContext uiContext, @NotNull Supplier<XDialog> dialogSupplier) {
		this.viewConfig = viewConfig;
		this.uiContext = uiContext;
		this.dialogSupplier = dialogSupplier;
		JPanel toolBar = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 0));
		toolBar.setOpaque(false);
		toolBar.add(newButton);
		panel.add(toolBar, BorderLayout.NORTH);
		panel.add(sheetTable, BorderLayout.CENTER);
		newButton.addActionListener(e -> showNewActions());
	}

	/**
	 * The display currency of the transaction currency a split-up shows: that of the key
	 * dimensions, else that of the transaction-currency start value; null when neither is known.
	 */
	@Nullable
	static DisplayCurrencyTreeDataNode resolve(@NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder, @NotNull SplitUpFacade facade) {
		DisplayCurrencyTreeDataNode currency = keyDimensionHolder.getDisplayCurrencyOfTransactionCurrency();
		return currency != null ? currency : facade.getDcOfTcStartValueDisplayCurrency();
	}

	void addBusinessEventListener(@NotNull BusinessEventListener listener) {
		businessEventListeners.add(listener);
	}

	void addCommitListener(@NotNull CommitListener listener) {
		commitListeners.add(listener);
	}

	void addPostingPanelListener(@NotNull PostingPanelListener listener) {
		postingPanelListeners.add(listener);
	}

	@NotNull
	JComponent getComponent() {
		return panel;
	}

	/** Takes over the postings read for the key; shown by the next {@link #refresh()}. */
	void setSplitUpInformation(@NotNull SplitUpFacade facade, @NotNull ClientSplitUpKeyDimensionHolder keyDimensionHolder) {
		this.facade = facade;
		this.keyDimensionHolder = keyDimensionHolder;
		loading = true;
		newButton.setEnabled(false);
	}

	/** The postings are shown: the panel can be used again. */
	void finishLoading() {
		loading = false;
		newButton.setEnabled(facade != null && !businessEventListeners.isEmpty());
		postingPanelListeners.forEach(PostingPanelListener::postingPanelUsabilityOrVisibilityChanged);
	}

	/** Shows the content again in the new language. */
	void onLocaleChanged() {
		if (facade != null) {
			refresh();
		}
	}

	/** Before the dialog is shown: the panel shows the current postings. */
	void prepareShow() {
		if (facade != null && sheetTable.getSheet().getRowCount() == 0) {
			refresh();
		}
	}

	/** The dialog was closed: the postings are dropped. */
	void onClose() {
		facade = null;
		keyDimensionHolder = null;
		sheetTable.setSheet(new Sheet());
	}

	void revalidate() {
		panel.revalidate();
	}

	/** Builds the sheet anew from the postings; a Beleg's link opens the entry in Belege. */
	void refresh() {
		Sheet sheet = new Sheet();
		sheet.setController(new CellControllerAdapter() {
			@Override
			public boolean isPreSelectionClickEnabled(Cell cell) {
				return linkedEntry(cell) != null;
			}

			@Override
			public boolean preSelectionClicked(Cell cell) {
				SplitUpEntry entry = linkedEntry(cell);
				uiContext.navigateTo(new JournalNavigationPoint(entry.getFinancialArea().getObjectID(), entry.getTimeLevel().getObjectID(),
						entry.getBusinessEvent()));
				return true;
			}
		});
		if (facade != null && keyDimensionHolder != null) {
			fillSheet(sheet);
		}
		sheetTable.setSheet(sheet);
		postingPanelListeners.forEach(PostingPanelListener::postingPanelUpdated);
	}

	private void fillSheet(Sheet sheet) {
		AccountSource source = createSource(sheet);
		source.setContext(viewConfig, facade, keyDimensionHolder, false, true);
		SplitUpColumns columns = source.getColumns();
		ColumnLabels labels = sheet.addColumnLabels();
		columns.buildColumns(labels);
		SplitUpSheetFormats.formatColumnLabels(labels);

		Month firstMonth = keyDimensionHolder.getPeriod().getFirstMonth();
		Row startRow = sheet.addRow();
		startRow.setUserObject(new SplitUpRowUserObject(SplitUpRowUserObject.RowUserObjectType.TOTAL_FIRST_DAY));
		startRow.getCell(columns.getDateColumn().getColumnIndex()).setValue(firstMonth);
		source.fillStartValueRow(startRow);
		SplitUpSheetFormats.formatRowForTimeLevel(startRow, keyDimensionHolder);

		List<SplitUpEntry> entries = facade.getSortedEntries(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel());
		boolean firstEntry = true;
		for (Month month : keyDimensionHolder.getPeriod().toMonthRange()) {
			for (SplitUpEntry entry : entries) {
				if (entry.getMonth().getFirstMonth().equals(month)) {
					Row row = sheet.addRow();
					fillLeadingCells(row, columns, entry);
					source.fillEntryRow(row, entry, firstEntry);
					SplitUpSheetFormats.formatEntryRow(row, keyDimensionHolder, entry);
					firstEntry = false;
				}
			}
			if (source.isMonthValueVisible(month, keyDimensionHolder.getTimeLevel())) {
				Row monthRow = sheet.addRow();
				monthRow.setUserObject(new SplitUpRowUserObject(SplitUpRowUserObject.RowUserObjectType.TOTAL_LAST_DAY));
				monthRow.getCell(columns.getDateColumn().getColumnIndex()).setValue(month);
				source.fillMonthValue(month, false, monthRow);
				SplitUpSheetFormats.formatRowForTimeLevel(monthRow, keyDimensionHolder);
			}
		}
	}

	private AccountSource createSource(Sheet sheet) {
		switch (keyDimensionHolder.getAccountType().getUnitType()) {
			case AccountType.UNIT_QUANTITY:
				return new QuantitySplitUpRenderer(sheet, viewConfig);
			case AccountType.UNIT_PERCENTAGE:
				return new PercentageSplitUpRenderer(sheet, viewConfig);
			default:
				return new SplitUpDisplayCurrencySheet(sheet, viewConfig);
		}
	}

	/** The month and the dimensions of the posting, in the columns that are shown. */
	private static void fillLeadingCells(Row row, SplitUpColumns columns, SplitUpEntry entry) {
		row.getCell(columns.getDateColumn().getColumnIndex()).setValue(entry.getMonth());
		setIfShown(row, columns.getOrganisationColumn(), entry.getFinancialValueHolder());
		setIfShown(row, columns.getValuationLevelColumn(), entry.getValuationLevel());
		setIfShown(row, columns.getMovementTypeColumn(), entry.getTransactionType());
		setIfShown(row, columns.getPartnerColumn(), entry.getLegalEntityPartner());
	}

	private static void setIfShown(Row row, @Nullable Column column, @Nullable IdentifiableView value) {
		if (column != null && value != null) {
			Cell cell = row.getCell(column.getColumnIndex());
			cell.setValue(value.getNameData());
		}
	}

	/** The posting of a cell shown as a Beleg's link; null for other cells. */
	@Nullable
	private static SplitUpEntry linkedEntry(Cell cell) {
		Object row = cell.getRow().getUserObject();
		SplitUpEntry entry = row instanceof SplitUpRowUserObject ? ((SplitUpRowUserObject) row).getEntry() : null;
		return cell.getUserObject() == SplitUpCellFormats.BUSINESSEVENT_LINK_CELL && entry != null && entry.getBusinessEvent() != null ? entry : null;
	}

	/** Offers the actions creating postings below the button; a commit refreshes the dialog. */
	private void showNewActions() {
		if (loading) {
			return;
		}
		UserActionList actions = new UserActionList();
		DPCommitListener commitListener = (model, inserted) -> commitListeners.forEach(CommitListener::commitSucceed);
		for (BusinessEventListener listener : businessEventListeners) {
			actions.addAll(listener.businessEventCreationTriggered(commitListener));
		}
		if (!actions.isEmpty()) {
			actions.createPopupMenu(newButton).show(newButton, 0, newButton.getHeight());
		}
	}

	@NotNull
	UIContext getUIContext() {
		return uiContext;
	}

	/** The dialog the panel is shown in. */
	@NotNull
	XDialog getDialog() {
		return dialogSupplier.get();
	}
}
