/*
 * Builds the context-menu actions for a period form table and handles clicks on it, choosing
 * actions by the kind of column that was hit. getUserActionList first stores the parameter on the
 * buffer context. It then appends drill-down actions for a single selected cell, edit and
 * block-row actions in edit mode, and comment actions picked by the periodicity type of the
 * column's period. userInteracted treats a negative row index as a header click that may drill
 * down to a finer activated periodicity; any other row passes the event to that row's block action
 * controller. The view context supplies edit mode, periodicity and the detail panel context to
 * every action built here.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.useractions;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.FormClientValueContext;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRowWrapper;
import com.calnolio.summa.client.sections.journal.formbe.editors.ValueEditor;
import com.calnolio.summa.client.sections.journal.formbe.gui.PeriodFormTooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodForm;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormParameterColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormPeriodColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.useractions.FormUserActions;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.PeriodFormParameter;

import java.util.Iterator;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

/**
 * Action controller for BEs of type {@link PeriodForm}.
 */
public class PeriodFormActionController extends BlockFormActionController {

	/**
	 * Passed to super as well; kept here as the narrower type for edit mode, periodicity, maximum
	 * period and detail panel access.
	 */
	private PeriodFormViewContext viewContext;

	private PeriodForm form;

	/**
	 * Set on the buffer context at the start of every getUserActionList call, before any action is
	 * built.
	 */
	private PeriodFormParameter parameter;

	/**
	 * Creates a new {@link PeriodFormActionController} instance.
	 *
	 * @param viewContext
	 *           The {@link PeriodFormViewContext} instance of the used table.
	 * @param form
	 *           The {@link PeriodForm} which is displayed within the used table.
	 * @param parameter
	 *           The parameter that is set on the value context.
	 */
	public PeriodFormActionController(PeriodFormViewContext viewContext, PeriodForm form, PeriodFormParameter parameter) {
		super(viewContext, form);
		this.viewContext = viewContext;
		this.form = form;
		this.parameter = parameter;
	}

	@Override
	public UserActionList getUserActionList(final LNTableContext tableContext, FormValueContext bufferContext) {

		UserActionList result = new UserActionList();

		// A negative row index marks a header cell, as addBlockRowActions and userInteracted show.
		int rowIndex = tableContext.getInteractedCell().getRow();
		int colIndex = tableContext.getInteractedCell().getColumn();

		// The cast assumes every column of the form is a PeriodFormColumn; any other column type
		// raises ClassCastException here.
		PeriodFormColumn column = (PeriodFormColumn) form.getColumn(colIndex);

		((FormClientValueContext) bufferContext).setParameter(parameter);

		// Drilldown actions
		if (tableContext.getSelection().isSingleCellSelected()) {
			// Drill-down and block-row actions are offered only for a single selected cell; a
			// multi-cell selection gets edit actions alone.
			addDrillDownActions(column, result);

			if (viewContext.isEditMode()) {
				addEditActions(tableContext, bufferContext, result);
			}

			if (viewContext.isEditMode()) {
				addBlockRowActions(tableContext, bufferContext, column, rowIndex, result);
			}
		} else {
			if (viewContext.isEditMode()) {
				addEditActions(tableContext, bufferContext, result);
			}
		}

		// Comment actions need edit mode, a period column, a block row at this index and a row
		// with tooltips enabled; header rows and non-period columns get none.
		if (viewContext.isEditMode() && column instanceof PeriodFormPeriodColumn) {
			PeriodFormBlockRow row = (PeriodFormBlockRow) form.getBlockRow(rowIndex);

			if (row != null && row.isTooltipEnabled()) {
				Period period = ((PeriodFormPeriodColumn) column).getPeriod();

				// Periodicity type 2 gets plain add or edit/delete entries for the period itself,
				// type 6 gets submenus over the sub-periods of every activated periodicity, and
				// any other type gets submenus for the period and each of its months.
				switch (period.getPeriodicity().getType()) {
					case 2:
						addCommentActions(result, period, row, this.form);
						break;
					case 6:
						addMultiPeriodCommentActions(result, period, row, this.form);
						break;
					default:
						addMonthCommentActions(result, period, row, this.form);
						break;
				}
			}
		}

		return result;
	}

	@Override
	public boolean isSingleClickInteractable(int row, int col, FormValueContext bufferContext) {
		PeriodFormColumn column = (PeriodFormColumn) form.getColumn(col);
		// Only header cells react to a single click, and only when canDrillDown finds an activated
		// periodicity that the column's periodicity is coarser than.
		return row < 0 && canDrillDown(column);
	}

	@Override
	public void userInteracted(LNTableUserInteractionEvent event, FormValueContext bufferContext) {
		int rowIndex = event.getTableContext().getInteractedCell().getRow();
		int colIndex = event.getTableContext().getInteractedCell().getColumn();

		PeriodFormColumn column = (PeriodFormColumn) form.getColumn(colIndex);

		if (rowIndex < 0) {
			drillDownOnClick(column, event);
		} else {
			PeriodFormBlockRow row = (PeriodFormBlockRow) form.getBlockRow(rowIndex);
			PeriodFormBlockActionController blkAcCon = (PeriodFormBlockActionController) getActionController(rowIndex);
			// Events for rows without a block controller or block row are dropped, as are columns
			// that are neither parameter nor period columns.
			if (blkAcCon != null && row != null && column != null) {
				// call userInteracted on the controller
				if (column instanceof PeriodFormParameterColumn) {
					blkAcCon.userInteracted(((PeriodFormParameterColumn) column).getParameterType(), row, event);
				} else if (column instanceof PeriodFormPeriodColumn) {
					blkAcCon.userInteracted(bufferContext, ((PeriodFormPeriodColumn) column).getPeriod(), ((PeriodFormPeriodColumn) column)
							.getPeriodType(), row, event);
				}
			}
		}
	}

	/**
	 * Adds one DrillDownUserAction per activated periodicity that the view's current periodicity
	 * is coarser than, in reverse array order; non-period columns get none. Unlike canDrillDown,
	 * the test uses the view's periodicity, not the column's.
	 */
	private void addDrillDownActions(PeriodFormColumn column, UserActionList result) {
		if (column instanceof PeriodFormPeriodColumn) {
			Periodicity currentPeriodicity = viewContext.getPeriodicity();
			Periodicity[] periodicitys = DimensionAccess.getInstance().getPeriodModel().getActivatedPeriodicities(
					currentPeriodicity.getDeviantYear());
			for (int i = periodicitys.length - 1; i >= 0; i--) {
				Periodicity zoomPeriodicity = periodicitys[i];
				if (currentPeriodicity.isCoarserThan(zoomPeriodicity)) {
					result.add(new PeriodFormUserActions.DrillDownUserAction(viewContext.getDetailPanelContext(), viewContext,
							zoomPeriodicity));
				}
			}
		}
	}

	/**
	 * Change actions from the shared helper come first, then the forecast assistant action.
	 */
	private void addEditActions(LNTableContext tableContext, FormValueContext bufferContext, UserActionList result) {

		fillWithChangeUserActions(tableContext, bufferContext, result);

		// createForecastAssistantAction returns null when the selection does not qualify.
		UserAction forecastAssistantAction = createForecastAssistantAction(tableContext, bufferContext);
		result.add(forecastAssistantAction);
	}

	/**
	 * Returns null unless the table is usable, exactly one selection range exists, that range
	 * holds at least one block row whose period column editor is a ValueEditor, and it covers at
	 * least one period column.
	 */
	private UserAction createForecastAssistantAction(LNTableContext tableContext, FormValueContext bufferContext) {

		LNTableSelection selection = tableContext.getSelection();
		if (!tableContext.isUsable() || selection == null || selection.getRangeCount() != 1) {
			return null;
		}

		// check if there are some rows;
		if (FormUserActions.getSelectedRows(selection, form, new FormUserActions.RowFilter() {
			@Override
			public boolean addRow(Row row) {
				if (!(row instanceof FormBlockRowWrapper)) {
					return false;
				}
				// The cast assumes every wrapped block row in a period form is a
				// PeriodFormBlockRow.
				return ((PeriodFormBlockRow) ((FormBlockRowWrapper) row).getBlockRow()).getPeriodColumnEditor(false) instanceof ValueEditor;
			}
		}).isEmpty()) {
			return null;
		}

		// check if there are some columns;
		Set columns = FormUserActions.getSelectedColumns(selection, form, new FormUserActions.ColumnFilter() {
			@Override
			public boolean addColumn(Column column) {
				return column instanceof PeriodFormPeriodColumn;
			}
		});
		if (columns.isEmpty()) {
			return null;
		}

		UserAction forecastAssistantAction = new PeriodFormUserActions.ShowForecastAssistentUserAction(viewContext
				.getDetailPanelContext(), viewContext, bufferContext, form, tableContext.getSelection());
		// The action is shown but disabled when any selected period column intersects the last
		// month of the maximum period; for example, a selection ending in that month greys it out.
		forecastAssistantAction.setEnabled(viewContext.isEditMode() && !touchesLastMonth(columns));
		return forecastAssistantAction;
	}

	/**
	 * Checks if the given columns touch the last month of the maximum period.
	 *
	 * @param columns
	 *           The columns to check
	 * @return <code>true</code> if the columns touch the last month
	 */
	private boolean touchesLastMonth(Set columns) {
		// Stops at the first column that intersects the last month; an empty set returns false.
		Month month = viewContext.getMaximumPeriod().getLastMonth();

		Iterator colIter = columns.iterator();

		while (colIter.hasNext()) {
			// The cast holds because the column filter above admitted only PeriodFormPeriodColumn
			// instances.
			PeriodFormPeriodColumn col = (PeriodFormPeriodColumn) colIter.next();
			if (col.getPeriod().intersects(month)) {
				return true;
			}
		}

		return false;
	}

	private void addBlockRowActions(LNTableContext tableContext, FormValueContext bufferContext, PeriodFormColumn column,
			int rowIndex, UserActionList result) {

		// Header rows have no block row, so they get no block-row actions.
		if (rowIndex < 0) {
			return;
		}
		PeriodFormBlockActionController blkAcCon = (PeriodFormBlockActionController) getActionController(rowIndex);
		PeriodFormBlockRow row = (PeriodFormBlockRow) form.getBlockRow(rowIndex);
		// Parameter columns ask the block controller by parameter type; period columns pass
		// period, period type and the table and buffer contexts.
		if (blkAcCon != null && row != null && column != null) {
			// call getUserActionList on the controller
			if (column instanceof PeriodFormParameterColumn) {
				result.addAll(blkAcCon.getUserActionList(((PeriodFormParameterColumn) column).getParameterType(), row));
			} else if (column instanceof PeriodFormPeriodColumn) {
				result.addAll(blkAcCon.getUserActionList(tableContext, bufferContext, ((PeriodFormPeriodColumn) column).getPeriod(),
						((PeriodFormPeriodColumn) column).getPeriodType(), row));
			}
		}
	}

	/**
	 * Checks if it is possible to drill down from the given column.
	 *
	 * @param column
	 *           A `PeriodFormColumn` to check
	 * @return <code>true</code> if it is possible to drill down.
	 */
	private boolean canDrillDown(PeriodFormColumn column) {
		// Uses the same reverse scan as addDrillDownActions, but against the column's own
		// periodicity; it returns true at the first activated periodicity that this periodicity is
		// coarser than.
		if (!(column instanceof PeriodFormPeriodColumn)) {
			return false;
		}

		Periodicity currentPeriodicity = ((PeriodFormPeriodColumn)column).getPeriodicity();
		Periodicity[] periodicitys = DimensionAccess.getInstance().getPeriodModel().getActivatedPeriodicities(
				currentPeriodicity.getDeviantYear());
		for (int i = periodicitys.length - 1; i >= 0; i--) {
			Periodicity zoomPeriodicity = periodicitys[i];
			if (currentPeriodicity.isCoarserThan(zoomPeriodicity)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Drills down from the given column.
	 *
	 * @param column
	 *           A `PeriodFormColumn` to drill down from
	 */
	private void drillDownOnClick(PeriodFormColumn column, LNTableUserInteractionEvent event) {
		if (!(column instanceof PeriodFormPeriodColumn)) {
			return;
		}

		// Only events of type 1 drill down; any other type is ignored.
		if (event.getType() != 1) {
			return;
		}

		Periodicity currentPeriodicity = ((PeriodFormPeriodColumn)column).getPeriodicity();
		// The column period is converted into the year periodicity of its deviant year, and that
		// result's month range becomes the new view range.
		MonthRange monthRange = currentPeriodicity.getDeviantYear().getYearPeriodicity()
				.convertPeriod(((PeriodFormPeriodColumn) column).getPeriod()).toMonthRange();

		Periodicity[] periodicitys = DimensionAccess.getInstance().getPeriodModel().getActivatedPeriodicities(
				currentPeriodicity.getDeviantYear());
		for (int i = periodicitys.length - 1; i >= 0; i--) {
			Periodicity zoomPeriodicity = periodicitys[i];
			if (currentPeriodicity.isCoarserThan(zoomPeriodicity)) {
				viewContext.setPeriod(monthRange, zoomPeriodicity, true);
				// Only the first matching periodicity in the reverse scan is applied; consuming
				// the event marks the click as handled.
				event.consume();
				return;
			}
		}
	}

	/**
	 * Uses one tooltip context for the whole period. All three actions are built up front, but
	 * only add is listed when the row has no tooltip for the period; otherwise edit and delete are
	 * listed.
	 */
	private void addCommentActions(UserActionList result, Period period, PeriodFormBlockRow row, PeriodForm form) {

		PeriodFormTooltipContext c = new PeriodFormTooltipContext(period);
		UserAction addCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), (Data) UIName
				.DE("Kommentar anlegen"), row, form, c, FormUserActions.TooltipUserAction.UserActionType.ADD, Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16}));
		UserAction editCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), (Data) UIName
				.DE("Kommentar bearbeiten"), row, form, c, FormUserActions.TooltipUserAction.UserActionType.CHANGE, Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16}));
		UserAction deleteCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), (Data) UIName
				.DE("Kommentar löschen"), row, form, c, FormUserActions.TooltipUserAction.UserActionType.REMOVE, Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16}));

		// The separator keeps the comment entries apart from the actions added before them.
		result.addSeparator();

		if (row.getTooltip(c) == null) {
			result.add(addCommentAction);
		} else {
			result.add(editCommentAction);
			result.add(deleteCommentAction);
		}
	}

	/**
	 * For each activated periodicity, scanned from the end of the array, the period is converted
	 * to that periodicity. Every resulting sub-period goes into the add submenu when it has no
	 * tooltip, or into the edit and delete submenus when it has one.
	 */
	private void addMultiPeriodCommentActions(UserActionList result, Period period, PeriodFormBlockRow row, PeriodForm form) {
		Periodicity[] activatedPeriodicitys = viewContext.getPeriodModel().getActivatedPeriodicities(
				viewContext.getPeriodicity().getDeviantYear());

		new PeriodFormTooltipContext(period);
		UserActionList addComments = new UserActionList((Data) UIName.DE("Kommentar anlegen"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16}));
		UserActionList editComments = new UserActionList((Data) UIName.DE("Kommentar bearbeiten"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16}));
		UserActionList deleteComments = new UserActionList((Data) UIName.DE("Kommentar löschen"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16}));

		// There are two trackers, the first for the add submenu and the second for edit/delete,
		// both starting at the column period's type. When a sub-period's type differs from the
		// last one seen, a separator goes before its entry. So sub-periods of the column's own
		// type are listed without a separator, and each later periodicity opens a new group once.
		byte heightestLastType = period.getPeriodicity().getType();
		byte heightestLastType2 = period.getPeriodicity().getType();
		for (int i = activatedPeriodicitys.length - 1; i > -1; i--) {
			Period p = activatedPeriodicitys[i].convertPeriod(period);
			for (int j = 0; j < p.getPeriodCount(); j++) {

				PeriodFormTooltipContext c = new PeriodFormTooltipContext(p.getPeriodAt(j));

				if (row.getTooltip(c) == null) {
					FormUserActions.TooltipUserAction addCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
							FormUserActions.TooltipUserAction.UserActionType.ADD);
					if (heightestLastType == p.getPeriodAt(j).getPeriodicity().getType()) {
						addComments.add(addCommentAction);
					} else {
						heightestLastType = p.getPeriodAt(j).getPeriodicity().getType();
						addComments.addSeparator();
						addComments.add(addCommentAction);
					}
				} else {
					FormUserActions.TooltipUserAction editCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
							FormUserActions.TooltipUserAction.UserActionType.CHANGE);
					FormUserActions.TooltipUserAction deleteCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
							FormUserActions.TooltipUserAction.UserActionType.REMOVE);
					if (heightestLastType2 == p.getPeriodAt(j).getPeriodicity().getType()) {
						editComments.add(editCommentAction);
						deleteComments.add(deleteCommentAction);
					} else {
						heightestLastType2 = p.getPeriodAt(j).getPeriodicity().getType();
						editComments.addSeparator();
						editComments.add(editCommentAction);
						deleteComments.addSeparator();
						deleteComments.add(deleteCommentAction);
					}
				}
			}
		}

		// A submenu is appended only if it holds some visible, enabled entry. One separator goes
		// before the first group appended, and delete follows edit without a separator of its own.
		boolean firstGroup = false;

		if (!addComments.isAllInvisibleOrDisabled()) {
			result.addSeparator();
			result.addChildren(addComments);
			firstGroup = true;
		}

		if (!editComments.isAllInvisibleOrDisabled()) {
			if (!firstGroup) {
				result.addSeparator();
				firstGroup = true;
			}
			result.addChildren(editComments);
		}

		if (!deleteComments.isAllInvisibleOrDisabled()) {
			result.addChildren(deleteComments);
		}
	}

	/**
	 * Each submenu opens with the entry for the whole period and a separator, followed by one
	 * entry per month of the period's month range.
	 */
	private void addMonthCommentActions(UserActionList result, Period period, PeriodFormBlockRow row, PeriodForm form) {
		PeriodFormTooltipContext c = new PeriodFormTooltipContext(period);
		UserActionList addComments = new UserActionList((Data) UIText.DE("Kommentar anlegen"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_ADD_16}));
		UserActionList editComments = new UserActionList((Data) UIText.DE("Kommentar bearbeiten"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_EDIT_16}));
		UserActionList deleteComments = new UserActionList((Data) UIText.DE("Kommentar löschen"), Symbol
				.createCascadingSymbol(new Symbol[] {Symbol.DESCRIPTION_16, Symbol.SMALL_DELETE_16}));

		FormUserActions.TooltipUserAction addCommentActionQTR = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
				FormUserActions.TooltipUserAction.UserActionType.ADD);
		FormUserActions.TooltipUserAction editCommentActionQTR = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
				FormUserActions.TooltipUserAction.UserActionType.CHANGE);
		FormUserActions.TooltipUserAction deleteCommentActionQTR = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, c,
				FormUserActions.TooltipUserAction.UserActionType.REMOVE);

		if (row.getTooltip(new PeriodFormTooltipContext(period)) == null) {
			addComments.add(addCommentActionQTR);
			addComments.addSeparator();
		} else {
			editComments.add(editCommentActionQTR);
			editComments.addSeparator();
			deleteComments.add(deleteCommentActionQTR);
			deleteComments.addSeparator();
		}

		// Example: for a three-month period with no comment on itself and a comment only on its
		// second month, the add submenu holds the period, a separator and months one and three,
		// while edit and delete each hold only month two.
		for (Iterator monthIter = period.toMonthRange().iterator(); monthIter.hasNext();) {
			Month m = (Month) monthIter.next();

			PeriodFormTooltipContext ctx = new PeriodFormTooltipContext(m);

			if (row.getTooltip(ctx) == null) {
				FormUserActions.TooltipUserAction addCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, ctx,
						FormUserActions.TooltipUserAction.UserActionType.ADD);
				addComments.add(addCommentAction);
			} else {
				FormUserActions.TooltipUserAction editCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, ctx,
						FormUserActions.TooltipUserAction.UserActionType.CHANGE);
				FormUserActions.TooltipUserAction deleteCommentAction = new FormUserActions.TooltipUserAction(viewContext.getDetailPanelContext(), row, form, ctx,
						FormUserActions.TooltipUserAction.UserActionType.REMOVE);
				editComments.add(editCommentAction);
				deleteComments.add(deleteCommentAction);
			}
		}

		// Same appending rule as in addMultiPeriodCommentActions: one leading separator, and
		// delete attached straight after edit.
		boolean firstGroup = false;

		if (!addComments.isAllInvisibleOrDisabled()) {
			result.addSeparator();
			result.addChildren(addComments);
			firstGroup = true;
		}

		if (!editComments.isAllInvisibleOrDisabled()) {
			if (!firstGroup) {
				result.addSeparator();
				firstGroup = true;
			}
			result.addChildren(editComments);
		}

		if (!deleteComments.isAllInvisibleOrDisabled()) {
			result.addChildren(deleteComments);
		}
	}
}
