/*
 * Shows and edits the profit center of each journal row, reading it from and writing it straight
 * to the row. The financial area is looked up in the section model under "financialArea" on each
 * call, so permission checks follow the area set at that moment. The cell editor, however, is
 * built once in the constructor from the area present then. The editor offers that area's
 * elements, allows an empty choice and passes each pick through checkSelection.
 * setValidInitialProfitCenterIn fills rows that have no profit center yet with a permitted one.
 */
package com.calnolio.summa.client.sections.journal.defaultbe.listeditorcolumns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The column of the profit center a row is booked on; empty means the financial area's default
 * profit center. Only profit centers of the section's financial area the user may book on can be
 * chosen.
 */
public final class ProfitCenterColumn implements PositionModelColumn<ProfitCenterTreeDataNode> {

	private final DPSectionModel sectionModel;
	private final BlockContainer blockContainer;
	private final LNCellFormat cellFormat;
	private final LNCellFormat readOnlyFormat;

	public ProfitCenterColumn(@NotNull DPSectionModel sectionModel, @NotNull BlockContainer blockContainer) {
		this.sectionModel = sectionModel;
		this.blockContainer = blockContainer;
		// The formats are separate clones, so the editor set below lands only on cellFormat and
		// readOnlyFormat is left without one.
		cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		readOnlyFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
		FinancialAreaTreeDataNode financialArea = getFinancialArea();
		// This check runs only here, so without a financial area at construction no editor is
		// attached, even if an area is put into the section model later.
		if (financialArea != null) {
			cellFormat.setCellEditor(new ConsolidatableElementSelectionFieldBuilder()
					.addTreeDataModel(ConsolidatableElementClientUtil.getFinancialAreaModel(financialArea),
							ConsolidatableElementSelectionFieldBuilder.DependentLicense.NONE, financialArea)
					.setSelectionValidator(this::checkSelection)
					.setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_ALLOWED).build());
		}
	}

	@Nullable
	private FinancialAreaTreeDataNode getFinancialArea() {
		// Any value that isn't a FinancialAreaTreeDataNode, null included, counts as no area.
		Object financialArea = sectionModel.get("financialArea");
		return financialArea instanceof FinancialAreaTreeDataNode ? (FinancialAreaTreeDataNode) financialArea : null;
	}

	public BlockContainer getBlockContainer() {
		return blockContainer;
	}

	private boolean isPermitted(@NotNull TreeDataNode profitCenter) {
		FinancialAreaTreeDataNode financialArea = getFinancialArea();
		// Without an area this is false, so checkSelection then rejects every pick.
		return financialArea != null && SecurityManager.current()
				.hasPermission(ConsolidatableElementClientUtil.getPermission(financialArea, profitCenter.getObjectID(), true, false));
	}

	private void checkSelection(@NotNull TreeDataNode node) throws SelectionException {
		// Tree nodes of any other kind are refused with a prompt to choose a profit center;
		// permitted nodes must also pass the permission check below.
		if (!(node instanceof ProfitCenterTreeDataNode)) {
			throw new SelectionException(UIText.DE("Bitte wählen Sie eine Kostenstelle!"));
		}
		if (!isPermitted(node)) {
			throw new SelectionException(UIText.DE("Sie haben keine Berechtigung, auf diese Kostenstelle zu buchen!"));
		}
	}

	/**
	 * Gives a new row without profit center the financial area's default profit center when the
	 * user may book on it, else the first readable one when the user may book on it.
	 */
	public void setValidInitialProfitCenterIn(@NotNull Row row) {
		FinancialAreaTreeDataNode financialArea = getFinancialArea();
		// An existing choice is kept, and areas without profit centers leave the row empty, which
		// the class treats as the area's default.
		if (row.getProfitCenter() != null || financialArea == null || !financialArea.hasProfitCenters()) {
			return;
		}
		TreeDataNode defaultProfitCenter = ConsolidatableElementClientUtil.getConsolidatableElement(financialArea.getDefaultProfitCenterOID());
		// The default is used only if it resolves to a profit center node that passes isPermitted.
		// Otherwise the first read-permitted profit center is tried, and it must pass isPermitted
		// too, so being readable alone is not enough. If neither qualifies, the row stays null.
		if (defaultProfitCenter instanceof ProfitCenterTreeDataNode && isPermitted(defaultProfitCenter)) {
			row.setProfitCenter((ProfitCenterTreeDataNode) defaultProfitCenter);
			return;
		}
		IdentifiableView permitted = DimensionAccess.getInstance().getFirstReadPermittedProfitCenter(financialArea);
		if (permitted != null) {
			TreeDataNode node = ConsolidatableElementClientUtil.getConsolidatableElement(permitted.getObjectID());
			if (node instanceof ProfitCenterTreeDataNode && isPermitted(node)) {
				row.setProfitCenter((ProfitCenterTreeDataNode) node);
			}
		}
	}

	@Override
	@Nullable
	public ProfitCenterTreeDataNode getValue(Row row, int rowIndex, int columnIndex) {
		// Null is a normal value here, because the editor allows an empty choice.
		return row.getProfitCenter();
	}

	@Override
	public void setValue(Row row, @Nullable ProfitCenterTreeDataNode value, int columnIndex) {
		// The value is written without checks; validation happens only in the editor through
		// checkSelection.
		row.setProfitCenter(value);
	}

	@Override
	public LNCellFormat getCellFormat(Row row, int rowIndex, int columnIndex, boolean editable) {
		// The same two format objects serve every row and cell of this column.
		return editable ? cellFormat : readOnlyFormat;
	}

	@Override
	public LNTableCellType getCellType(int columnIndex) {
		return LNTableCellType.DATA_TYPE_CELL_TYPE;
	}

	@Override
	public int getColumnLabelSpanning() {
		// The header covers this single column only.
		return 1;
	}

	@NotNull
	@Override
	public Data getColumnLabel() {
		return (Data) UIText.DE("Kostenstelle");
	}
}
