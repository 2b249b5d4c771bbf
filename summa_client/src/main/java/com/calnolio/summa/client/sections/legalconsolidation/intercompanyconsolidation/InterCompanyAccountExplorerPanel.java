/*
 * Builds the panel for an intercompany consolidation config with two account tables. The inherited
 * upper table edits the base accounts under model key "baseList". A second list editor below edits
 * target accounts, each with a percentage share, under "targetList". Both account pickers offer
 * the ledgers around the financial area's general ledger, minus that ledger, or no ledgers when
 * the financial area is null. The target table shows the share total in its footer, and a user
 * action sets the focused share so the total reaches one.
 */
package com.calnolio.summa.client.sections.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.AbstractPanelModelListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSectionExplorerPanel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.container.InterCompanyConsolidationTargetContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.MathUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

class InterCompanyAccountExplorerPanel extends ConsolidationConfigDPSectionExplorerPanel {

	/**
	 * Returned by getCellType: the first type for the account column, the second for every other
	 * column.
	 */
	private static final LNTableCellType accountSelectionCellType = new LNTableCellType("accountSelectionCell");
	private static final LNTableCellType percentageValueCellType = new LNTableCellType("percentageValue");

	/**
	 * Created with the panel so that layoutComponents, run from the constructor, can place it
	 * before init gives it a model.
	 */
	private final ListEditor listEditor = new ListEditor();

	/**
	 * Adds up the quotes of all containers, so an empty list gives 0.0; for example, quotes 0.3
	 * and 0.5 give 0.8.
	 */
	private static double computeQuoteSum(List<InterCompanyConsolidationTargetContainer> list) {
		double sum = 0.0;
		for (InterCompanyConsolidationTargetContainer container : list) {
			sum += container.getQuote();
		}
		return sum;
	}

	/**
	 * Table model over the panel model's target list: column 0 shows a row's account, column 1 its
	 * quote as a percentage, and the footer shows the quote total.
	 */
	private static final class TargetContainerListEditorModel extends AbstractPanelModelListEditorModel<InterCompanyConsolidationTargetContainer> {

		/**
		 * These first formats are replaced in the constructor by fresh clones that carry the cell
		 * editors.
		 */
		private LNCellFormat centerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
		private LNCellFormat leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

		private TargetContainerListEditorModel(PanelModel model, DetailPanelContext context) {
			super(model, 0, 2, accountSelectionCellType, "targetList");
			// Enables the footer, which is filled by getFooterValue and getFooterCellFormat.
			setHasFooterRow(true);

			ClarkAppFrameViewConfig appFrameViewConfig = (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
			AccountSelectionField accountSelectionField = new AccountSelectionField();
			long[] selectedGLOIDs;
			AccountingAreaTreeDataNode fa = (AccountingAreaTreeDataNode) model.get("financialArea");
			if (fa != null) {
				long faLedger = fa.getGeneralLedgerOID();
				Set<Long> ledgerOIDs = CollectionUtil.<Long> buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(faLedger, context));
				// The area's own general ledger is removed, so only the surrounding ledgers are
				// offered as targets.
				ledgerOIDs.remove(faLedger);
				selectedGLOIDs = CollectionUtil.tolongArrayBySet(ledgerOIDs);
			} else {
				// The financial area may be null.
				selectedGLOIDs = new long[0];
			}
			accountSelectionField.initSelectionField(appFrameViewConfig, AccountSelectionFieldConfig.create(selectedGLOIDs, true, false),
					AccountSelectionFieldValidatorFactory.createAccountsValidator());
			leftFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			leftFormat.setCellEditor(accountSelectionField);

			centerFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
			// Share editor bounded by 0.0 and 1.0, the same scale as the total of 1 that
			// DifferenceEliminationAction aims for.
			centerFormat.setCellEditor(new PercentageNumberField(0.0, 1.0));
		}

		@Override
		public boolean isMasterColumnValueInsertable(Object o) {
			for (InterCompanyConsolidationTargetContainer container : getList()) {
				if (Util.equals(container.getAccount(), o)) {
					return false;
				}
			}
			return true;
		}

		@Override
		public void insertRow(int index, Object value) {
			// A new row starts with quote 0.0, so the footer total is unchanged until a share is
			// entered.
			getList().add(index, new InterCompanyConsolidationTargetContainer((AccountTreeDataNode) value, 0.0));
			fireModelChanged();
		}

		@Override
		public Object getValue(int row, int column) {
			List<InterCompanyConsolidationTargetContainer> list = getList();

			List<IdentifiableView> listOfNodes = new ArrayList<>(list.size());
			for (InterCompanyConsolidationTargetContainer contatiner : list) {
				listOfNodes.add(contatiner.getAccount());
			}

			// With no rows, or only rows without an account, row 0 shows a placeholder text in
			// column 0 and the total in column 1.
			if (row == 0 && (CollectionUtil.hasOnlyNullValues(listOfNodes) || list.isEmpty())) {
				switch (column) {
				case 0:
					return UIText.DE("Keine Konten gew\u00e4hlt.");
				case 1:
					return new PercentageNumber(computeQuoteSum(getList()), 4, true);
				default:
					throw new IllegalStateException("snh");
				}
			} else if (row < list.size()) {
				InterCompanyConsolidationTargetContainer container = list.get(row);
				IdentifiableView account = container.getAccount();
				// A row with a nonzero quote but no account shows a prompt to choose one; with
				// quote 0 and no account the cell stays null.
				UIText message = null;
				if (container.getQuote() != 0) {
					message = UIText.DE("Bitte w\u00e4hlen Sie ein Konto.");
				}
				switch (column) {
				case 0:
					return account != null ? account : message;
				case 1:
					return new PercentageNumber(container.getQuote(), 4, true);
				default:
					throw new IllegalStateException("snh");
				}
			} else {
				// Rows past the list, including the index the footer asks for, show an empty
				// account cell and the total share.
				switch (column) {
				case 0:
					return null;
				case 1:
					return new PercentageNumber(computeQuoteSum(getList()), 4, true);
				default:
					throw new IllegalStateException("snh");
				}
			}
		}

		@Override
		public void setValue(int row, int column, Object value) {
			List<InterCompanyConsolidationTargetContainer> list = getList();
			InterCompanyConsolidationTargetContainer container = list.get(row);
			switch (column) {
			case 0:
				// Before the row takes the new account, it is removed from every row that holds
				// it, so each account stays in at most one row.
				for (InterCompanyConsolidationTargetContainer targetContainer : list) {
					if (targetContainer.getAccount() != null) {
						if (Util.equals(targetContainer.getAccount(), value)) {
							targetContainer.setAccount(null);
						}
					}
				}
				// Any value that is not an IdentifiableView, such as null, clears the row's
				// account.
				IdentifiableView newAccount = value instanceof IdentifiableView ? (IdentifiableView) value : null;
				container.setAccount(newAccount);
				break;
			case 1:
				// Any value that is not a PercentageNumber sets the quote to 0.0.
				double newPercentage = value instanceof PercentageNumber ? ((PercentageNumber) value).doubleValue() : 0.0;
				container.setQuote(newPercentage);
				break;
			default:
				throw new IllegalStateException("snh");
			}
			// Fired after either column changes, so the footer total and the row prompts are
			// computed again.
			fireModelChanged();
		}

		@Override
		@NotNull
		public Data getColumnLabel(int index, int language) {
			if (index == 0) {
				return (Data) UIText.DE("Zielkonten");
			}
			// Every column index other than 0 gets the share label.
			return (Data) UIText.DE("Anteil");
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column) {
			if (column == 0) {
				return leftFormat;
			}
			return centerFormat;
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow() {
			return leftFormat;
		}

		@Override
		public LNTableCellType getCellType(int row, int column) {
			if (column == 0) {
				return accountSelectionCellType;
			}
			return percentageValueCellType;
		}

		@Override
		public Object getFooterValue(int index) {
			switch (index) {
			case 0:
				return UIText.DE("Summe");
			case 1:
				// size + 1 is never below the list size and never 0, so getValue takes its last
				// branch and returns the total, even for an empty list.
				return getValue(getList().size() + 1, 1);
			default:
				throw new IllegalArgumentException("should not happen: invalid column-index!");
			}
		}

		@Override
		public LNCellFormat getFooterCellFormat(int index) {
			if (index == 0) {
				return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_LEFT;
			}
			return LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_RIGHT;
		}
	}

	/**
	 * Sets the focused row's share to one minus the sum of all the other shares, floored at 0. For
	 * example, with other shares of 0.3 and 0.5 and a focused share of 0.4, the result is 0.2 and
	 * the total is 1.0. If the others sum to 1.2, the result is 0.
	 */
	private static class DifferenceEliminationAction extends ListEditorUserAction {

		private final PanelModel panelModel;

		private DifferenceEliminationAction(PanelModel panelModel, ListEditor listEditor) {
			super(listEditor, (Data) UIText.DE("Differenz auflösen"), Symbol.DIFFERENCE_ELIMINATION_16, LNKeyStroke.CALCULATOR);
			this.panelModel = panelModel;
		}

		@Override
		protected void execute(ListEditorSelection selection) {
			// The focused row is used as a list index, which isUsable keeps to data rows by
			// excluding the empty row, the header and the footer.
			InterCompanyConsolidationTargetContainer focusedContainer = getTargetList().get(selection.getFocusedRow());
			double valueOfFocusedRow = focusedContainer.getQuote();
			double sumExceptForFocusedRow = computeQuoteSum(getTargetList()) - valueOfFocusedRow;
			focusedContainer.setQuote(Math.max(0, 1 - sumExceptForFocusedRow));
			fireTargetListChanged();
		}

		@Override
		protected boolean isUsable(ListEditorSelection selection) {
			// Offered only while the total differs from one, and only for a single selected share
			// cell in a data row.
			return !MathUtil.equalsPrecision6(computeQuoteSum(getTargetList()), 1)
					&& (selection.isSingleCellSelected() && !selection.isEmptyRowSelected() && !selection.isHeaderOrFooterSelected()
							&& selection.getFocusedColumn() == 1);
		}

		private List<InterCompanyConsolidationTargetContainer> getTargetList() {
			// Reads the same "targetList" entry that the table model edits, so the action and the
			// table work on one list.
			return (List<InterCompanyConsolidationTargetContainer>) panelModel.get("targetList");
		}

		private void fireTargetListChanged() {
			// execute changes the container in place, so this property change is what tells
			// listeners to show the new share and total.
			panelModel.firePropertyChange("targetList");
		}

	}

	InterCompanyAccountExplorerPanel(PanelModel model, DetailPanelContext context) {
		super(model, context);
		layoutComponents();
	}

	@Override
	public void init() {
		super.init();
		// Built here rather than in the constructor; it reads the financial area from the panel
		// model to restrict the picker.
		TargetContainerListEditorModel maListModel = new TargetContainerListEditorModel(getModel(), getContext());
		listEditor.setModel(maListModel);
		listEditor.addListEditorUserAction(new DifferenceEliminationAction(getModel(), listEditor));
		listEditor.setButtonOrientation(ListEditor.ButtonOrientation.NORTH);
	}

	@Override
	protected String getListKey() {
		return "baseList";
	}

	@Override
	protected Data getColumnLabel() {
		return (Data) UIText.DE("Basiskonten");
	}

	@Override
	protected AccountSelectionFieldConfig getAccountSelectionFieldConfig() {
		// Applies the same ledger restriction as the target table, so base and target accounts
		// come from the same ledgers.
		AccountingAreaTreeDataNode fa = (AccountingAreaTreeDataNode) getModel().get("financialArea");
		if (fa != null) {
			long faLedger = fa.getGeneralLedgerOID();
			Set<Long> ledgerOIDs = CollectionUtil.<Long> buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(faLedger, getContext()));
			ledgerOIDs.remove(faLedger);
			return AccountSelectionFieldConfig.create(CollectionUtil.tolongArrayBySet(ledgerOIDs), true, false);
		}
		return AccountSelectionFieldConfig.create(new long[0], true, false);
	}

	private void layoutComponents() {
		setTitle((Data) UIText.DE("Basis- und Zielkonten"));
		add(0, 0, getAccountListEditor(), FormLayout.BOTH_FILL);
		add(0, 1, listEditor, FormPanel.BOTH_FILL);
		// The target editor's row takes any spare height, while the base editor's row may be
		// shrunk down to 80 when space is short.
		addRowToFillIfSpaceAvailable(1);
		setRowToCrunchIfNecessary(0, 80);
		setVerticalGapBefore(listEditor, FormGap.GAP_BETWEEN_ROWS);
	}

}
