/*
 * Shows a split view: on the left, a one-column sheet lists the relations from "relationsList" by
 * name; on the right, a detail form shows the aspects for the relation chosen by
 * "selectedRelationIndex". A table selection writes its row into the model, and the property
 * listener then redraws the details. A change to "relationsList" rebuilds the sheet, the title
 * count and panel visibility. Listeners are registered in activate and removed in deactivate, and
 * activate also redraws everything from the model before syncing the table selection. The
 * different-values checkbox either copies the section defaults into the selected relation or
 * clears that relation's values to null.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.LabelCell;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.splitpane.LeftRightSplitPane;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableContainerDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

final class DeviatingValuesTab extends DPSectionTab {

	/**
	 * Four row formats chosen by formatFor: plain, bold for relations with different values,
	 * gray-bordered for rows that start a new group of the first consolidation unit, and both
	 * combined.
	 */
	private final LNCellFormat plainFormat = new LNCellFormat();
	private final LNCellFormat boldFormat = new LNCellFormat();
	private final LNCellFormat borderedFormat = new LNCellFormat();
	private final LNCellFormat borderedBoldFormat = new LNCellFormat();
	private final LNCellFormat centeredLabelFormat =
			LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER.cloneFormat();

	private final LeftRightSplitPane splitPane = new LeftRightSplitPane();
	private DPSectionModel sectionModel;

	/**
	 * Shown instead of the detail panel when no relation is selected; setDetailsVisible always
	 * toggles the two opposite to each other.
	 */
	private final LNLabel emptyLabel = new LNLabel(UIText.DE("Keine Details verfügbar."));
	private final Sheet sheet = new Sheet();
	private final SheetTable sheetTable = new SheetTable(sheet);
	private final FormPanel detailForm = new FormPanel(true);
	private final ConfigurablePanelProvider detailPanelProvider =
			new ConfigurablePanelProvider();

	private final LNTableSelectionListener selectionListener =
			new LNTableSelectionListener() {

				// Never throws the veto exception, so every selection change is allowed.
				public void selectionWillChange(LNTableSelectionEvent evt)
						throws SelectionVetoException {
					//changes are taken care of in selectionChanged
				}

				public void selectionChanged(LNTableSelectionEvent evt) {
					LNTableCell newCell = evt.getNewSelection().getFocusedCell();
					// No focused cell or an empty list writes -1, which is the "nothing selected"
					// value that getSelectedRelation, refreshDetails and syncSelection all test
					// for.
					if (newCell == null || getRelations().isEmpty()) {
						sectionModel.set("selectedRelationIndex", -1);
					} else {
						Integer idx = newCell.getRow();
						// Writes only when the row differs, so reselecting the same row fires no
						// change; using the row as a list index works because rebuildRows adds one
						// row per relation in list order.
						if (!Util.equals(sectionModel.get("selectedRelationIndex"), idx)) {
							sectionModel.set("selectedRelationIndex", idx);
						}
					}
				}
			};

	private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

		// Registered only for the two property names below; any other name throws
		// IllegalArgumentException.
		public void propertyChange(PropertyChangeEvent evt) {
			if (Util.equals(evt.getPropertyName(), "relationsList")) {
				rebuildColumns();
				updateTitle();
				detailPanelProvider.updateVisibility();
			} else if (Util.equals(evt.getPropertyName(), "selectedRelationIndex")) {
				refreshDetails();
			} else {
				throw new IllegalArgumentException("snh - unexpected property : "
						+ evt.getPropertyName());
			}
		}
	};

	private final CellFormula cellFormula = new CellFormula() {

		@Override
		public Object getValue(Cell cell) {
			// Label cells get a heading in column 0; data cells show the name of the relation at
			// their row index, or a placeholder message in the single row that exists when the
			// list is empty. Any other column throws IllegalStateException.
			if (cell instanceof LabelCell) {
				switch (cell.getColumnIndex()) {
					case 0 : {
						return UIText.DE("Leistungsbeziehungen");
					}
				}
			} else if (getRelations().isEmpty()) {
				return UIText.DE("Keine Leistungsbeziehungen vorhanden.");
			} else {
				switch (cell.getColumnIndex()) {
					case 0 : {
						return getRelations().get(cell.getRowIndex()).getName();
					}
				}
			}
			throw new IllegalStateException("snh");
		}

		// Returning false rejects every edit, so the sheet is read-only.
		public boolean setValue(Cell cell, Object value) {
			return false;
		}
	};

	/**
	 * Callback for the different-values checkbox of the currently selected relation.
	 */
	private final DifferentValuesAspect.CheckBoxCallback containerValuesListener =
			new DifferentValuesAspect.CheckBoxCallback() {

				@Override
				public void actionPerformed(boolean enabled) {
					ConsolidationConfigRelationContainer relation = getSelectedRelation();
					if (relation != null) {
						// When enabled, copies the four section defaults into the relation and
						// uses 0 for any default that is null; for example, a null "taxRateValue"
						// leads to setTaxRateValue(0).
						if (enabled) {
							PercentageNumber profitAdditionsPercent = (PercentageNumber) sectionModel
									.get("profitAdditionsValue");
							PercentageNumber taxRatePercent = (PercentageNumber) sectionModel
									.get("taxRateValue");
							PercentageNumber regrGuVPercent = (PercentageNumber) sectionModel
									.get("regroupGuVValue");
							PercentageNumber regrBalancePercent = (PercentageNumber) sectionModel
									.get("regroupBalanceValue");

							relation.setProfitAdditionsValue(profitAdditionsPercent != null ? profitAdditionsPercent
									.doubleValue() : 0);
							relation.setTaxRateValue(taxRatePercent != null ? taxRatePercent
									.doubleValue() : 0);
							relation.setRegroupGuVValue(regrGuVPercent != null ? regrGuVPercent
									.doubleValue() : 0);
							relation.setRegroupBalanceValue(regrBalancePercent != null ? regrBalancePercent
									.doubleValue() : 0);
						} else {
							// When disabled, all four values of the relation become null.
							relation.setProfitAdditionsValue(null);
							relation.setTaxRateValue(null);
							relation.setRegroupGuVValue(null);
							relation.setRegroupBalanceValue(null);
						}
					}
					// Fired even when no relation is selected, so the sheet, the title count and
					// visibility refresh in both cases.
					sectionModel.firePropertyChange("relationsList");
					detailPanelProvider.updateVisibility();
				}
			};

	DeviatingValuesTab() {
		// Starts with an empty title; updateTitle sets the real one once activate runs.
		super(Text.NIL, true);

		// The bordered formats mark the start of a new group in rebuildRows, and the bold font
		// marks relations with different values set.
		borderedFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
		borderedBoldFormat.setBorderStyle(0, LNCellBorderStyle.GRAY);
		boldFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
		borderedBoldFormat.setFont(LookAndFeel.FONT_STANDARD_BOLD);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		// The sheet takes all of its cell text from cellFormula.
		sheet.setFormula(cellFormula);
		this.sectionModel = dpSection.getDPSectionModel();
		detailPanelProvider.initDPSection(dpSection.getDPSectionModel(),
				(ClarkAppFrameViewConfig) dpSection.getDetailPanelContext().getAppFrameViewConfig(),
				UIText.DE("Buchen:"));
	}

	@Override
	protected void activate() {
		// Both properties share one listener, which dispatches on the property name.
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("relationsList",
				propertyListener);
		sectionModel.getPropertyChangeFacade().addPropertyChangeListener("selectedRelationIndex",
				propertyListener);
		sheetTable.getSelectionModel().addSelectionListener(selectionListener);

		detailPanelProvider.activate();

		// Rows are rebuilt before syncSelection so that the selected row exists. When the table
		// selection is then set, selectionListener skips writing because the index is unchanged.
		rebuildColumns();
		refreshDetails();
		syncSelection();
		updateTitle();
	}

	@Override
	protected void deactivate() {
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("relationsList",
				propertyListener);
		sectionModel.getPropertyChangeFacade().removePropertyChangeListener("selectedRelationIndex",
				propertyListener);
		// Mirrors activate, so an inactive tab does not react to model or selection changes.
		sheetTable.getSelectionModel().removeSelectionListener(selectionListener);

		detailPanelProvider.deactivate();
	}

	@Override
	protected void initUI() {

		sheetTable.setOpaque(false);

		sheetTable.getSelectionModel().setSelectionPolicy(1);

		// Every aspect is keyed by "relationsList" and "selectedRelationIndex" so that it acts on
		// the selected relation; only the different-values aspect gets the checkbox callback.
		detailPanelProvider.addAspect(
			DifferentValuesAspect.create("relationsList", "selectedRelationIndex", containerValuesListener));
		detailPanelProvider.addAspect(
			ProfitAdditionsAspect.create("relationsList", "selectedRelationIndex"));
		detailPanelProvider.addAspect(
			DeferredTaxesConfigurableContainerDependentAspect.create("relationsList", "selectedRelationIndex",
					"consolidationMainType", "useDeferredTaxes"));
		detailPanelProvider.addAspect(
			RegroupGuVAspect.create("relationsList", "selectedRelationIndex", "useRegroupGuV"));
		detailPanelProvider.addAspect(
			RegroupBalanceAspect.create("relationsList", "selectedRelationIndex", "useRegroupBalance"));

		final FormPanel listPnl = new FormPanel(UIText.DE("Abweichende Werte je Leistungsbeziehung"),
				true);
		FormLayout.createDefault(listPnl).add(0, 0, sheetTable, FormLayout.BOTH_FILL);

		FormLayout layout = FormLayout.createDefault(detailForm);
		// The empty label and the detail panel are stacked in rows 0 and 1, and setDetailsVisible
		// keeps only one of them visible.
		layout.add(0, 0, emptyLabel, FormLayout.CENTER);
		layout.add(0, 1, detailPanelProvider.getPanel());

		splitPane.setLeftComponent(listPnl);
		splitPane.setRightComponent(detailForm);

		// stuff for detailForm layout: move content to fill up space
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.addRowToFillIfSpaceAvailable(0);
		layout.setRowToCrunchIfNecessary(0, 0);

		getFormLayout().add(0, 0, splitPane, FormLayout.BOTH_FILL);

		getFormLayout().addRowToFillIfSpaceAvailable(splitPane);
		getFormLayout().addColumnToFillIfSpaceAvailable(splitPane);
	}

	private void updateTitle() {
		UIText title = UIText.DE("Abweichende Werte");
		long count = countDeviatingRelations();
		// For example, three relations with different values give the title with "(3)" appended; a
		// count of zero keeps the plain title.
		if (count > 0) {
			title = UIText.textGlobal("%1 (%2)").param("%1", title).param("%2", count).build();
		}
		setTitle(title);
	}

	private void clearDetails() {
		// Blanks the detail title and shows the empty label in place of the panel.
		detailForm.setTitle(Text.NIL);
		setDetailsVisible(false);
	}

	/**
	 * A null relation still shows the panel, with an empty name in its title.
	 */
	private void showDetails(@Nullable ConsolidationConfigRelationContainer relation) {
		Data name;
		if (relation != null) {
			name = Text.safeValueOf(relation.getName());
		} else {
			name = Text.NIL;
		}

		detailForm.setTitle(UIText.textDE("Details zur Leistungsbeziehung '%1'").param("%1", name).build());
		setDetailsVisible(true);
	}

	private void setDetailsVisible(boolean yes) {
		emptyLabel.setVisible(!yes);
		detailPanelProvider.setShow(yes);
	}

	/**
	 * Counts the relations whose different-values flag is set; this count feeds the tab title.
	 */
	private long countDeviatingRelations() {
		List<ConsolidationConfigRelationContainer> relations = getRelations();

		if (relations.isEmpty()) {
			return 0;
		}

		int count = 0;

		for (ConsolidationConfigRelationContainer relation : relations) {
			if (relation.isDifferentValuesSet()) {
				count++;
			}
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	private List<ConsolidationConfigRelationContainer> getRelations() {
		return (List<ConsolidationConfigRelationContainer>) sectionModel.get("relationsList");
	}

	private @Nullable ConsolidationConfigRelationContainer getSelectedRelation() {
		// Assumes the property holds an Integer; -1 yields null, and any other value indexes the
		// list directly.
		Integer idx = ((Integer) sectionModel.get("selectedRelationIndex")).intValue();
		return idx == -1 ? null : getRelations().get(idx);
	}

	private void rebuildColumns() {
		// Clears the whole sheet. An empty list gets one stretching column for the message;
		// otherwise a fixed column of width 250 is added, and each label cell after the first gets
		// the centered format.
		sheet.clear();

		if (getRelations().isEmpty()) {
			sheet.addColumn().setColumnAdjustingWeight(1);
		} else {
			sheet.addColumn().setColumnWidth(250);
			ColumnLabels labels = sheet.addColumnLabels();
			for (int i = 1; i < labels.getLabelCellCount(); i++) {
				labels.getLabelCell(i).setFormat(centeredLabelFormat);
			}
		}

		rebuildRows();
	}

	private void rebuildRows() {
		List<ConsolidationConfigRelationContainer> relations = getRelations();
		// Rows are rebuilt only when their count differs from the list size. Otherwise the
		// existing rows and their formats are kept, and only the change event below fires. An
		// empty list gets a single row to hold the message.
		if (relations.size() != sheet.getRowCount()) {
			sheet.removeAllRows();
			if (relations.isEmpty()) {
				sheet.addRow();
			} else {
				for (int i = 0; i < relations.size(); i++) {
					ConsolidationConfigRelationContainer relation = relations.get(i);
					// True when the first consolidation unit's object ID differs from the previous
					// row's; for example, units A, A, B make only the third row start a section.
					final boolean startSection = i > 0
							&& relation.getConsolidationUnit1().getObjectID() != relations.get(i - 1).getConsolidationUnit1().getObjectID();
					sheet.addRow().setFormat(formatFor(startSection, relation.isDifferentValuesSet()));
				}
			}
		}

		// Fired in every case, so the cell text from cellFormula is redrawn even when no rows
		// changed.
		sheet.fireSheetChanged();
	}

	private LNCellFormat formatFor(boolean startSection, boolean diff) {
		// For example, startSection true with diff false gives borderedFormat, and both false give
		// plainFormat.
		return startSection ? (diff ? borderedBoldFormat : borderedFormat) : (diff ? boldFormat : plainFormat);
	}

	private void refreshDetails() {
		// -1 clears the details; any other index shows them for the relation at that index.
		if (Util.equals(sectionModel.get("selectedRelationIndex"), -1)) {
			clearDetails();
		} else {
			final ConsolidationConfigRelationContainer selectedRelation = getSelectedRelation();
			showDetails(selectedRelation);
		}
	}

	private void syncSelection() {
		// Pushes the model index into the table selection, and a negative index clears the
		// selection instead.
		int index = ((Integer) sectionModel.get("selectedRelationIndex")).intValue();
		if (index < 0) {
			sheetTable.getSelectionModel().clearSelection(true);
		} else {
			sheetTable.getSelectionModel().setSelection(new LNTableSelection(index, 0), true, true);
		}
	}
}
