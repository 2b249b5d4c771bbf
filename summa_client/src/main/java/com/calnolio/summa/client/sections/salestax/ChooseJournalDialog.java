/*
 * Runs a modal OK/Cancel dialog in which the user ticks target time levels and target financial
 * areas, then returns both choices together with whether the dialog was cancelled. Each list is a
 * two-column sheet. The first column is a checkbox whose value comes from a SelectionFormula that
 * reads and writes one of two shared HashSets, and the second column holds the item itself. When
 * the dialog is shown, both lists are reloaded from DimensionAccess, stale selections are dropped
 * and the sheets are rebuilt. On OK, validationError runs first, and the commit goes ahead only
 * when it finds no problem.
 */
package com.calnolio.summa.client.sections.salestax;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_locale.BaseLocaleManager;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

public class ChooseJournalDialog {

	/**
	 * Cell types handed to fillSheet for the checkbox column, one per sheet, so the two checkbox
	 * columns carry distinct types.
	 */
	private static final LNTableCellType financialAreaCellType = new LNTableCellType("financialAreaCheckBox");
	private static final LNTableCellType timeLevelCellType = new LNTableCellType("timeLevelCheckBox");

	private final FinancialAreaTreeDataNode sourceFinancialArea;
	private final TimeLevelTreeDataNode sourceTimeLevel;

	private final CellFormula resultFinancialAreaFormula;
	private final FormPanel financialAreaPanel;
	private final SheetTable financialAreaTable;
	private final Sheet financialAreaSheet;

	private final CellFormula resultTimeLevelFormula;
	private final FormPanel timeLevelPanel;
	private final SheetTable timeLevelTable;
	private final Sheet timeLevelSheet;

	private final LNHyperlink selectAllTimeLevelsLink;
	private final LNHyperlink selectAllFinancialAreasLink;

	private final LNPanel panel;

	/**
	 * Each set is the one live selection for its list: the SelectionFormula edits it, the
	 * select-all links add to it, the refresh methods prune it, and the result exposes it.
	 */
	private final Set<IdentifiableView> selectedFinancialAreas;
	private final Set<IdentifiableView> selectedTimeLevels;

	@NotNull
	static JournalSelectionResult showDialog(@NotNull TimeLevelTreeDataNode sourceTimeLevel,
											 @NotNull FinancialAreaTreeDataNode sourceFinancialArea,
											 @NotNull UIContext ctx) {
		// A fresh instance is built for each call, so every dialog starts with empty selections.
		return new ChooseJournalDialog(sourceTimeLevel, sourceFinancialArea).runDialog(ctx);
	}

	private ChooseJournalDialog(TimeLevelTreeDataNode sourceTimeLevel, FinancialAreaTreeDataNode sourceFinancialArea) {
		this.sourceFinancialArea = sourceFinancialArea;
		this.sourceTimeLevel = sourceTimeLevel;

		this.panel = new LNPanel();

		this.selectedTimeLevels = new HashSet<>();
		this.timeLevelSheet = new Sheet();
		this.timeLevelTable = new SheetTable(this.timeLevelSheet);
		// The formula receives the same set instance, so ticking a box changes selectedTimeLevels
		// directly without any copy step.
		this.resultTimeLevelFormula = new SelectionFormula(this.selectedTimeLevels, this.timeLevelSheet);
		this.selectAllTimeLevelsLink = new LNHyperlink(UIText.DE("Alle Datenebenen wählen"));
		this.timeLevelPanel = new FormPanel(UIText.DE("Datenebenen"), true);

		this.selectedFinancialAreas = new HashSet<>();
		this.financialAreaSheet = new Sheet();
		this.financialAreaTable = new SheetTable(this.financialAreaSheet);
		this.resultFinancialAreaFormula = new SelectionFormula(this.selectedFinancialAreas, this.financialAreaSheet);
		this.selectAllFinancialAreasLink = 
				new LNHyperlink(UIText.DE("Alle Buchungskreise wählen"));
		this.financialAreaPanel = new FormPanel(UIText.DE("Buchungskreise"), true);

		// buildUI reads every component field, so it must run after all of them are assigned.
		this.buildUI();
	}

	private JournalSelectionResult runDialog(UIContext ctx) {

		XDialog dialogHandle = DialogBuilder.forOKCancel(ctx)
				.owner(ctx.getUiContainer().getXWindowOrNull())
				.title(UIText.DE("Umsatz-/Vorsteuerkonfigurationen in andere Journale übernehmen"))
				.content(this.panel)
				.onShow(this::prepareDialog)
				.onCommit(this::validateAndCommit)
				.create();

		dialogHandle.show();
		// The result is built after show returns, from the sets as they stand at that point,
		// whether the dialog was committed or cancelled.
		return new JournalSelectionResult(dialogHandle.isCanceled(), selectedFinancialAreas, selectedTimeLevels);
	}

	private void prepareDialog(Runnable toShow) {
		// Data is loaded here rather than in the constructor, so the lists are fresh each time the
		// dialog opens and pack can size to the real row counts.
		XDialog dialogHandle = LNSwingUtilities.getXDialogAncestor(this.panel);
		this.refreshTimeLevels();
		this.refreshFinancialAreas();
		dialogHandle.pack();

		// Width is raised to at least 470 and height is capped at 500; for example, a packed size
		// of 400 x 620 becomes 470 x 500.
		dialogHandle.setSize(Math.max(dialogHandle.getWidth(), 470), Math.min(dialogHandle.getHeight(), 500));
		toShow.run();
	}

	private void validateAndCommit(Runnable toCommit) {
		// On an error, the message is shown and toCommit is not run; with no error, toCommit runs.
		this.validationError().ifPresentOrElse(
				it -> LNOptionPane.showErrorMessage(
						LNSwingUtilities.getXDialogAncestor(panel),
						UIText.DE("Ziel-Journal wählen"),
						it
				),
				toCommit
		);
	}

	private Optional<UIText> validationError() {
		if(sourceFinancialArea==null && sourceTimeLevel==null) {
			return Optional.empty();
		}
		// The checks run in a fixed order: the source-journal case comes first, and the empty
		// checks follow. With source time level T and source area A, selecting exactly {T} and {A}
		// gives the source error even though neither set is empty.
		boolean selectedOnlySingleTimeLevelEqeualToSource = this.isSingleSelection(this.sourceTimeLevel, this.selectedTimeLevels);
		if(this.isSingleSelection(this.sourceFinancialArea, this.selectedFinancialAreas) && selectedOnlySingleTimeLevelEqeualToSource) {
			return Optional.of(UIText.DE("Sie haben das Quell-Journal als Ziel-Journal selektiert!"));
		}
		if(this.selectedFinancialAreas.isEmpty()) {
			return Optional.of(UIText.DE("Bitte wählen Sie mindestens einen Ziel-Buchungskreis!"));
		}
		if(this.selectedTimeLevels.isEmpty()) {
			return Optional.of(UIText.DE("Bitte wählen Sie mindestens eine Ziel-Datenebene!"));
		}
		return Optional.empty();
	}

	/**
	 * Returns true only when the set holds exactly one element and it equals sourceView: {A} with
	 * source A gives true, while {A, B} and {} both give false.
	 */
	private boolean isSingleSelection(IdentifiableView sourceView, Set<IdentifiableView> views) {
		Iterator<IdentifiableView> it = views.iterator();
		if(views.size()>1) {
			return false;
		}
		if(it.hasNext()) {
			return it.next().equals(sourceView);
		}
		return false;
	}

	private void refreshTimeLevels() {
		List<TimeLevelTreeDataNode> allTimeLevels = this.getAllTimeLevels();
		// Drops any selected time level that no longer exists, so the dialog cannot return items
		// missing from the sheet.
		this.selectedTimeLevels.retainAll(allTimeLevels);
		this.fillSheet(allTimeLevels, this.timeLevelSheet, this.resultTimeLevelFormula, timeLevelCellType);
	}

	private void refreshFinancialAreas() {
		List<IdentifiableView> allFinancialAreas = this.getFinancialAreasInLedger();
		// Sorted by locale-aware comparison of toString; the identity check returns 0 for the same
		// instance without comparing strings.
		allFinancialAreas.sort((a, b) -> a==b ? 0 : BaseLocaleManager.compareStrings(a.toString(), b.toString()));

		this.selectedFinancialAreas.retainAll(allFinancialAreas);

		fillSheet(allFinancialAreas, this.financialAreaSheet, this.resultFinancialAreaFormula, financialAreaCellType);
	}

	/**
	 * Rebuilds the sheet from scratch: the checkbox column is backed by cellFormula, and the item
	 * column holds one row per element of remote, in list order.
	 */
	private <T extends IdentifiableView> void fillSheet(List<T> remote, Sheet sheet, CellFormula cellFormula,
														LNTableCellType cellType) {
		sheet.clear();
		// The checkbox column must be added first and the item column second, because
		// SelectionFormula reads the item from column index 1.
		Column fieldColumn = sheet.addColumn();
		LNCellFormat format = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
		// One checkbox instance serves as both the editor and the source of the renderer for every
		// cell in the column.
		LNCheckBox checkboxForTimeLevel = new LNCheckBox();
		format.setCellEditor(checkboxForTimeLevel);
		format.setCellRenderer(checkboxForTimeLevel.getCellRenderer());

		fieldColumn.setFormula(cellFormula);
		fieldColumn.setFormat(format);
		fieldColumn.setColumnWidth(22);
		fieldColumn.setCellType(cellType);

		Column fineScaleDateCol = sheet.addColumn();
		fineScaleDateCol.setFormat(LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat());
		fineScaleDateCol.setColumnWidth(150);
		// The item column takes any extra width, while the checkbox column keeps its fixed 22.
		fineScaleDateCol.setColumnAdjustingWeight(1d);

		for(T t : remote) {
			sheet.addRow().getCell(fineScaleDateCol.getColumnIndex()).setValue(t);
		}
		// Listeners are notified once, after all rows exist, rather than once per row.
		sheet.fireSheetChanged();
	}

	private void buildUI() {
		// The select-all links only add to the selection; nothing here deselects.
		this.selectAllTimeLevelsLink.addActionListener(ev -> {
			selectAllTimeLevels();
		});
		this.selectAllFinancialAreasLink.addActionListener(ev -> {
			selectAllFinancialAreas();
		});
		this.timeLevelTable.setOpaque(false);
		this.timeLevelTable.getSelectionModel().setSelectionPolicy(3);
		// Each list panel puts the table in row 0, where it fills and can shrink, and the
		// select-all link in row 1 below it.
		this.timeLevelPanel.add(0, 0, this.timeLevelTable, FormAlignment.BOTH_FILL);
		this.timeLevelPanel.add(0,1, this.selectAllTimeLevelsLink, FormAlignment.CENTER);
		this.timeLevelPanel.setVerticalGapBefore(this.selectAllTimeLevelsLink, FormGap.MINOR_GAP);
		this.timeLevelPanel.addColToFillIfSpaceAvailable(0);
		this.timeLevelPanel.addRowToFillIfSpaceAvailable(0);
		this.timeLevelPanel.setRowToCrunchIfNecessary(0, 20);

		this.financialAreaTable.setOpaque(false);
		this.financialAreaTable.getSelectionModel().setSelectionPolicy(3);
		this.financialAreaPanel.add(0, 0, this.financialAreaTable, FormAlignment.BOTH_FILL);
		this.financialAreaPanel.add(0,1, this.selectAllFinancialAreasLink, FormAlignment.CENTER);
		this.financialAreaPanel.setVerticalGapBefore(this.selectAllFinancialAreasLink, FormGap.MINOR_GAP);
		this.financialAreaPanel.addColToFillIfSpaceAvailable(0);
		this.financialAreaPanel.addRowToFillIfSpaceAvailable(0);
		this.financialAreaPanel.setRowToCrunchIfNecessary(0, 20);

		InnerFormPanel tablePanel = new InnerFormPanel();
		FormLayout layout = FormLayout.createEmbeddedDefault(tablePanel);
		
		// Time levels sit in column 0 and financial areas in column 1, with equal fill weights, so
		// both share extra width and shrink evenly.
		layout.add(0, 0, this.timeLevelPanel, FormAlignment.BOTH_FILL);
		layout.add(1, 0, this.financialAreaPanel, FormAlignment.BOTH_FILL);
		layout.addColumnToFillIfSpaceAvailable(0, 1d);
		layout.addColumnToFillIfSpaceAvailable(1, 1d);
		layout.setCrunchAllEvenly(true);

		VerticalFormFlowLayout panelLayout = VerticalFormFlowLayout.createEmbeddedDefault(this.panel);
		this.panel.setBackground(LookAndFeel.COLOR_APPLICATION_BACKGROUND_BLUE);
		panelLayout.addCrunchableAndFillableRow(tablePanel, 20);
	}

	private void selectAllTimeLevels() {
		List<TimeLevelTreeDataNode> allElements = this.getAllTimeLevels();
		// Adding all items to the set is enough; fireSheetDataChanged makes the checkbox cells
		// read the formula again and show as ticked.
		this.selectedTimeLevels.addAll(allElements);
		this.timeLevelSheet.fireSheetDataChanged();
	}

	private void selectAllFinancialAreas() {
		List<IdentifiableView> allElements = getFinancialAreasInLedger();
		allElements.sort((a, b) -> a == b ? 0 : BaseLocaleManager.compareStrings(a.toString(), b.toString()));
		this.selectedFinancialAreas.addAll(allElements);
		this.financialAreaSheet.fireSheetDataChanged();
	}

	private List<TimeLevelTreeDataNode> getAllTimeLevels() {
		return DimensionAccess.getInstance().getTimeLevelList(false);
	}

	private List<IdentifiableView> getFinancialAreasInLedger() {
		// Returns a new mutable list, because callers sort it in place.
		List<IdentifiableView> fullList = new ArrayList();
		DimensionAccess.getInstance().getAccountingAreaDataModel().fillAccountingAreas(fullList, true, true);
		// Keeps only areas whose general ledger OID matches the source financial area's, and every
		// element is cast to FinancialAreaTreeDataNode.
		fullList.removeIf(t -> ((FinancialAreaTreeDataNode)t).getGeneralLedgerOID()!=sourceFinancialArea.getGeneralLedgerOID());
		return fullList;
	}

	/**
	 * Adapts a selection set to a checkbox column: a row counts as ticked when the item in its
	 * column 1 is in the set.
	 */
	private final static class SelectionFormula implements CellFormula {
		private final Set<IdentifiableView> selectedItems;
		private final Sheet sheet;

		private SelectionFormula(@NotNull Set<IdentifiableView> set, @NotNull Sheet sheet) {
			this.sheet = sheet;
			this.selectedItems = set;
		}

		@Override
		public Object getValue(Cell cell) {
			IdentifiableView row = (IdentifiableView)this.sheet.getCell(cell.getRowIndex(), 1).getValue();
			return this.selectedItems.contains(row) ? Boolean.TRUE : Boolean.FALSE;
		}

		public boolean setValue(Cell cell, Object newValue) {
			IdentifiableView row = (IdentifiableView)this.sheet.getCell(cell.getRowIndex(), 1).getValue();
			boolean containsItem = this.selectedItems.contains(row);
			// A null value counts as unticked; ticking an item already in the set, or unticking
			// one that is absent, returns false and fires nothing.
			if (newValue == null ? false : ((Boolean)newValue).booleanValue()) {
				if (containsItem) {
					return false;
				}

				this.selectedItems.add(row);
			} else {
				if (!containsItem) {
					return false;
				}

				this.selectedItems.remove(row);
			}

			// Only a real change to the set reaches this point, which refreshes the edited cell
			// and returns true.
			this.sheet.fireCurrentCell(cell);
			return true;
		}
	}

	/**
	 * Carries the cancel flag and the chosen targets back to the caller of showDialog.
	 */
	static final class JournalSelectionResult extends DialogResult {
		private final Set<IdentifiableView> selectedFinancialAreas;
		private final Set<IdentifiableView> selectedTimeLevels;

		private JournalSelectionResult(boolean canceled,
									   Set<IdentifiableView> selectedFinancialAreas,
									   Set<IdentifiableView> selectedTimeLevels) {
			super(canceled);
			// These are read-only views over the dialog's sets, so callers cannot alter them
			// through the result.
			this.selectedFinancialAreas = Collections.unmodifiableSet(selectedFinancialAreas);
			this.selectedTimeLevels = Collections.unmodifiableSet(selectedTimeLevels);
		}

		@NotNull
		public Set<IdentifiableView> getSelectedFinancialAreas() {
			return this.selectedFinancialAreas;
		}

		@NotNull
		public Set<IdentifiableView> getSelectedTimeLevels() {
			return this.selectedTimeLevels;
		}
	}

}
