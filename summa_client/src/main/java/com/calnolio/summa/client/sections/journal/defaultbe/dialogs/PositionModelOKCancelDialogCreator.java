/*
 * Shows a modal OK/Cancel dialog where the user builds an ordered list of position models (account
 * hierarchies) for a financial area and returns the chosen ids. The static entry point creates the
 * creator, whose private model turns the incoming ids into table rows by looking each one up among
 * the nodes offered in a tree selection field. The placeholder ids 1717 and 1818 (and their
 * negatives) are swapped for the general ledger's real id on the way in, and mapped back to ±1717
 * on the way out. Committing is blocked while the list is empty.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.dialogs;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.AbstractListEditorModel;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public final class PositionModelOKCancelDialogCreator
{
	private final AutoAssignType		model;
	private final FormPanel				panel	= new FormPanel(true);

	/**
	 * The id list is stored in the result whether or not the dialog was cancelled, so callers must
	 * check the cancel flag given to the ResultMap before using it.
	 */
	public static ResultMap<String> showDialog(final UIContext uiContext, final List<Long> selectedPositionModels, final FinancialAreaTreeDataNode financialArea)
	{
		final PositionModelOKCancelDialogCreator dialogCreator = new PositionModelOKCancelDialogCreator(uiContext, selectedPositionModels, financialArea);

		final XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
			.owner(uiContext)
			.content(dialogCreator.panel)
			.title(UIText.DE("Kontenhierarchien ein- und ausblenden"))
			.onCommit(dialogCreator::validateAndRun)
			.create();

		dialog.show();

		final ResultMap<String> resultMap = new ResultMap<>(dialog.isCanceled());
		resultMap.set("selectedPositionModelOIDs", dialogCreator.getSelectedPositionModelOIDs());
		return resultMap;
	}

	private PositionModelOKCancelDialogCreator(final UIContext uiContext, final List<Long> selectedPositionModels, final FinancialAreaTreeDataNode financialArea)
	{
		this.model = new AutoAssignType(selectedPositionModels, uiContext, financialArea);

		initEditor();
	}

	private void initEditor()
	{
		final ListEditor editor = new ListEditor(model);
		// Repacks the enclosing dialog when the editor reports a change; before the panel sits
		// inside a dialog the ancestor lookup yields null and nothing happens.
		editor.addListViewModelEditorListener(() -> {
			Optional.ofNullable(LNSwingUtilities.getXDialogAncestorOrNull(panel)).ifPresent(XWindow::pack);
		});
		editor.setPrintAvailable(true);
		panel.add(0, 0, editor);
	}

	private static SarahAccessBridge accessBridge()
	{
		// Fetches the bridge singleton inside a privileged block; it is used only to read the
		// license flag for auto-booking variants.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

	/**
	 * Edited rows come first, in table order, followed by the ids that had no selectable node, so
	 * ids the dialog cannot show are handed back rather than dropped.
	 */
	private List<Long> getSelectedPositionModelOIDs()
	{

		final List<TreeDataNode> list = model.getList();
		final ArrayList<Long> result = new ArrayList<>(list.size());

		// The general ledger (and its negated auto-booking variant) is stored as the placeholder id 1717
		Stream.concat(list.stream().map(TreeDataNode::getObjectID), model.unlisted.stream())
			.forEach((oid) -> {
				// Matching on the absolute value catches both the ledger id and its negated
				// auto-booking variant. For example, with ledger id 100, rows [100, -100, 7] and
				// unlisted [9], the result is [1717, -1717, 7, 9].
				if (Math.abs(oid) == model.financialArea.getGeneralLedgerOID())
					result.add(oid < 0 ? -1717L : 1717L);
				else
					result.add(oid);
			});

		return result;
	}

	private void validateAndRun(final Runnable commitCallback)
	{
		// Only visible rows count here; ids held in unlisted do not satisfy the check, so the user
		// must pick at least one row before the commit callback runs.
		if (model.getList()
			.isEmpty())
		{
			LNOptionPane.showErrorMessage(panel, UIText.DE("Kontenhierarchien ein- und ausblenden"), UIText.DE("Bitte wählen Sie eine Kontenhierarchie!"));
		}
		else
		{
			commitCallback.run();
		}
	}

	private static final class PositionModelSelectionField extends SimpleTreeSelectionField
	{
		/**
		 * Root node handed to the selection field; the offered position models are supplied later
		 * through initSelectionField.
		 */
		static final TreeDataNode PLACEHOLDER = new TreeDataNode(UIName.DE("Place Holder"), null);

		PositionModelSelectionField()
		{
			super(null, PLACEHOLDER, false);
			this.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", uiScaleContext));
		}
	}

	/**
	 * List-editor model backing the table: column 0 shows the 1-based row number and column 1 the
	 * selected position-model node.
	 */
	private static final class AutoAssignType extends AbstractListEditorModel<TreeDataNode>
	{
		final List<TreeDataNode>								rows;
		/**
		 * Filled by addPositionModel while the selection items are built, and read by addRow to
		 * resolve incoming ids.
		 */
		final Map<Long, TreeDataNode>							nodesByOid	= new LinkedHashMap<>();
		final List<Long>										unlisted	= new ArrayList<>();
		final PositionModelSelectionField						selectionField;
		final LNCellFormat										cellFormat;
		final UIContext											context;
		final FinancialAreaTreeDataNode							financialArea;

		AutoAssignType(final List<Long> selectedPositionModelOIDs, final UIContext uiContext, final FinancialAreaTreeDataNode financialArea)
		{
			super(1, 2, LNTableCellType.NO_COPY_PASTE_SUPPORTED);

			this.context = uiContext;
			this.selectionField = new PositionModelSelectionField();
			this.financialArea = financialArea;
			// Must run before the loop below, because addRow resolves ids through nodesByOid,
			// which buildSelectionItems fills; it in turn needs financialArea and context to be
			// set first.
			this.selectionField.initSelectionField(buildSelectionItems());
			this.cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
			this.cellFormat.setCellEditor(this.selectionField);
			boolean contailsGeneralLedger = false;
			boolean contailsAutoAssign = false;
			this.rows = new ArrayList<>(selectedPositionModelOIDs.size());
			// Positive placeholder ids stand for the general ledger, negative ones for its auto-booking variant
			for (Long oid : selectedPositionModelOIDs)
			{
				// Only the first positive placeholder produces a row, so input [1717, 1818, 5]
				// yields the ledger node plus node 5; ordinary ids are not de-duplicated here.
				if (oid == 1818L || oid == 1717L)
				{
					if (!contailsGeneralLedger)
					{
						oid = this.financialArea.getGeneralLedgerOID();
						addRow(oid);
						contailsGeneralLedger = true;
					}
				}
				else if (oid == -1818L || oid == -1717L)
				{
					if (!contailsAutoAssign)
					{
						oid = -this.financialArea.getGeneralLedgerOID();
						addRow(oid);
						contailsAutoAssign = true;
					}
				}
				else
				{
					addRow(oid);
				}
			}
		}

		/** Ids the dialog offers no node for get no row; they stay in the selection unchanged. */
		private void addRow(long oid)
		{
			final TreeDataNode node = this.nodesByOid.get(oid);
			if (node != null)
				rows.add(node);
			else
				unlisted.add(oid);
		}

		@Override
		public boolean isMasterColumnValueInsertable(Object newValue)
		{
			// Rejects a node that is already in the list, so the same hierarchy cannot be added
			// twice through the empty master row.
			final TreeDataNode cast = (TreeDataNode) newValue;
			for (TreeDataNode node : this.getList())
			{
				if (Util.equals(node, cast))
				{
					return false;
				}
			}
			return true;
		}

		@Override
		public Object getValue(int rowIndex, int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return rowIndex + 1;
				case 1:
					return getList().get(rowIndex);
				default:
				{
					throw new IllegalStateException("snh - unhandled columnIndex " + columnIndex);
				}
			}
		}

		@Override
		public void insertRow(int rowIndex, Object valueObject)
		{
			// A null value, such as a cleared selection, leaves the list untouched.
			if (valueObject == null)
				return;
			final TreeDataNode cast = (TreeDataNode) valueObject;
			getList().add(rowIndex, cast);
			fireModelChanged();
		}

		@Override
		public void setValue(int rowIndex, int columnIndex, Object value)
		{
			if (value == null)
			{
				return;
			}
			// Picking the node the row already holds does nothing; any other node replaces the row
			// in place and keeps its position.
			final TreeDataNode oldRow = getList().get(rowIndex);
			final TreeDataNode newRow = (TreeDataNode) value;
			if (oldRow.equals(newRow))
			{
				return;
			}
			getList().remove(rowIndex);
			getList().add(rowIndex, newRow);
			fireModelChanged();
		}

		@Override
		public LNCellFormat getCellFormat(int rowIndex, int columnIndex)
		{
			switch (columnIndex)
			{
				case 0:
					return LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT;
				case 1:
					return this.cellFormat;
			}
			throw new IllegalArgumentException("snh: invalid column-index!");
		}

		@Override
		public LNCellFormat getCellFormatForMasterColumnInEmptyRow()
		{
			return cellFormat;
		}

		@Override
		public @NotNull Data getColumnLabel(int columnIndex, int forRole)
		{
			switch (columnIndex)
			{
				case 0:
					return Text.valueOf("#");
				case 1:
					return UIText.DE("Kontenhierarchie");
			}
			throw new IllegalArgumentException("snh: invalid column-index!");
		}

		@Override
		protected List<TreeDataNode> getList()
		{
			return rows;
		}

		private List<TreeDataNode> buildSelectionItems()
		{
			final ArrayList<TreeDataNode> nodes = new ArrayList<>();
			final long generalLedgeroid = this.financialArea.getGeneralLedgerOID();
			// Every position model linked to the ledger is passed to addPositionModel, which
			// decides whether it becomes an option.
			final long[] allPositionModels = StatisticsUtil.getAllPositionModelOIDsFor(generalLedgeroid, true, true, true, false, context);
			// When the license disables counter-booking configuration, no negative-id auto-booking
			// options are offered.
			boolean showCorrespondingAccountOptionPositionModels = accessBridge().getLicense()
				.isCounterBookingConfigurationEnabled();

			for (long oid : allPositionModels)
			{
				addPositionModel(nodes, oid, showCorrespondingAccountOptionPositionModels);
			}
			return nodes;
		}

		private void addPositionModel(List<TreeDataNode> nodes, long pmoid, boolean showCorrespondingAccountOptionPositionModels)
		{
			final FinancialPositionModelTreeDataNode positionModel = StatisticsUtil.getFinancialPositionModelNode(pmoid);
			// Skip sub-ledger and transaction category models
			if (positionModel.getPositionModelType() != PositionModelType.General_Ledger)
			{
				if (positionModel.getPositionModelType() == PositionModelType.Sub_Ledger)
					return;

				else if (positionModel.getPositionModelType() == PositionModelType.TransactionCategory)
					return;
				nodes.add(positionModel);
				nodesByOid.put(pmoid, positionModel);
				return;
			}

			final NameData name = positionModel.getNameData();
			// The ledger model is offered through a fresh node copying its id, name, path, symbol
			// and row format.
			final TreeDataNode node = new TreeDataNode(positionModel.getObjectID(), name, null, positionModel.getUriPath());
			node.setSymbol(positionModel.getSymbol());
			node.setRowFormatID(positionModel.getRowFormatID());
			nodes.add(node);
			nodesByOid.put(pmoid, node);

			// An auto-booking variant is added only when counter booking is licensed and the
			// ledger's configuration has debit equal to credit.
			if (!showCorrespondingAccountOptionPositionModels)
				return;
			if (!positionModel.getConfigContainer()
				.isDebitEqualsCredit())
				return;

			// The variant takes the negated id, e.g. 42 becomes -42, and is labelled with the
			// ledger name followed by "Auto-Buchung" in parentheses. This is the negative id that
			// the constructor and getSelectedPositionModelOIDs translate to and from -1717.
			final long autoAssignOid = -positionModel.getObjectID();
			final NameData autoAssignName = UIName.nameGlobal("%1 (%2)")
				.param("%1", name)
				.param("%2", UIName.DE("Auto-Buchung"))
				.build();
			final TreeDataNode autoAssignNode = new TreeDataNode(autoAssignOid, autoAssignName, null, positionModel.getUriPath());
			autoAssignNode.setSymbol(positionModel.getSymbol());
			autoAssignNode.setRowFormatID(positionModel.getRowFormatID());
			nodes.add(autoAssignNode);
			nodesByOid.put(autoAssignOid, autoAssignNode);
		}
	}
}
