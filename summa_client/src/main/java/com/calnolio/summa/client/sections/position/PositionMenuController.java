/*
 * Builds the context menu of a multi-dimensional position tree from a PositionSelection made of
 * the table selection, the view model and the position model's config container.
 * fillUserActionList sorts rows by dimension: a row outside the value holders dimension gets at
 * most the drill-down toggle, while a position or account row gets, in this order, create actions,
 * drill down, edit actions, value cell actions, a retained earnings submenu where it applies, and
 * properties. Whether changing actions are enabled depends on one flag that combines the table's
 * usability with the modify permission for the position model's OID. The New account action needs
 * a server read each time the menu is built where an account may be created.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.clipboard.ClipboardContent;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.HierarchyElementPopupController;
import com.calnolio.sarah.client.misc.SarahUserActions;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.dimension.IdentifiableViewDimNodeArrayClipBoardContent;
import com.calnolio.summa.client.sections.position.columns.FinancialMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.columns.PositionColumnsUserActions;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;
import com.calnolio.summa.shared.treedatanodes.FinancialPositionModelTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context menu of a position tree, built on the {@link PositionSelection}: create folders, positions, calculated
 * positions and accounts below the chosen position, drill down into the consolidatables, cut, copy, paste (also as
 * reference), delete, rename and merge positions and accounts, show an account's postings and hide value columns, and
 * show properties.
 */
public class PositionMenuController extends HierarchyElementPopupController<PositionSelection> {

	protected final ExplorerContext context;
	protected final MultiDimViewModel viewModel;
	protected final MultiDimColumnSupport columnSupport;
	protected final MultiDimNodeSupport nodeSupport;
	/**
	 * Keys both the modify permission and the lookup of the position model node.
	 */
	protected final long positionModelOID;
	/** The account show type the menu is built for; 0 where the view config decides. */
	private final byte accountShowType;

	public PositionMenuController(@NotNull ExplorerContext context, @NotNull MultiDimViewModel viewModel, @NotNull MultiDimColumnSupport columnSupport,
			@NotNull MultiDimNodeSupport nodeSupport, long positionModelOID) {
		// With show type 0 the New account action stays possible; only 3 suppresses it.
		this(context, viewModel, columnSupport, nodeSupport, positionModelOID, (byte) 0);
	}

	public PositionMenuController(@NotNull ExplorerContext context, @NotNull MultiDimViewModel viewModel, @NotNull MultiDimColumnSupport columnSupport,
			@NotNull MultiDimNodeSupport nodeSupport, long positionModelOID, byte accountShowType) {
		super(context, viewModel);
		this.context = context;
		this.viewModel = viewModel;
		this.columnSupport = columnSupport;
		this.nodeSupport = nodeSupport;
		this.positionModelOID = positionModelOID;
		this.accountShowType = accountShowType;
	}

	/** What may be created below the position; null where no account can be created there (the error is shown). */
	@Nullable
	public static NewAccountInfo getNewAccountInfoFromServer(@NotNull IdentifiableView position) {
		try {
			// Reads what may be created below the position, by its object ID.
			return ServletAccess.get(FinancialPositionPopupServlet.class).readNewAccountInfoForPosition(position.getObjectID());
		} catch (ServerAccessException e) {
			// The error is shown without a parent component and null is returned, so
			// addCreateActions leaves the account action out.
			ServerAccessUIUtil.showErrorMessage(null, e);
			return null;
		}
	}

	@Override
	protected PositionSelection createUserActionSelection(LNTreeTableContext tableContext) {
		// Without a position model node the selection gets a null config container.
		FinancialPositionModelTreeDataNode model = StatisticsUtil.getFinancialPositionModelNode(positionModelOID);
		return new PositionSelection(tableContext.getSelection(), viewModel, model == null ? null : model.getConfigContainer());
	}

	@Override
	protected void fillUserActionList(UserActionList list, LNTreeTableContext tableContext, PositionSelection selection) {
		// Any other current object, null included, leaves the menu empty.
		if (!(selection.getCurrentObject() instanceof MultiDimNode)) {
			return;
		}
		MultiDimNode node = (MultiDimNode) selection.getCurrentObject();
		if (node.getViewNode().getDimension() != Dimension.ValueHolders) {
			// a row of the drill-down below a position or account
			if (nodeSupport.hasChangedChildrenDimension(node) || node.getParent() != null) {
				addDrillDownActions(list, node);
			}
			// Drill-down rows never get create, edit, value or properties actions.
			return;
		}
		// Written out in full because java.lang.SecurityManager is imported implicitly and the
		// short name would resolve to it; modifiable gates every changing action below.
		boolean modifiable = tableContext.isUsable() && com.calnolio.permission.SecurityManager.current()
				.hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(positionModelOID));
		// a reference row stands for the reference position, not for the element it refers to
		IdentifiableView view = selection.isReferenceNode(node) ? ((ReferencePositionWrapper) node.getViewNode()).getWrappedPosition()
				: selection.getCurrentView();
		// Create actions need a position rather than an account, a modifiable tree, a row that is
		// not a reference, and the selection's consent to new elements.
		if (view instanceof PositionTreeDataNode && modifiable && !selection.isReferenceNode(node) && selection.isNewActionEnabled()) {
			addCreateActions(list, (PositionTreeDataNode) view, selection, node);
			list.addSeparator();
		}
		addDrillDownActions(list, node);
		addEditActions(list, selection, view, modifiable);
		LNTreeTableCell cell = tableContext.getInteractedCell();
		// Value actions need a cell right of column 0, financial column support and a single
		// selected row; for example, table column 3 reads column item 2 in addValueActions.
		if (cell != null && cell.getColumn() > 0 && columnSupport instanceof FinancialMultiDimColumnSupport && !selection.isMultiNodeSelection()) {
			addValueActions(list, node, cell.getColumn(), (FinancialMultiDimColumnSupport) columnSupport);
		}
		// Only this special position, and only when the view config is a ClarkAppFrameViewConfig,
		// gets the submenu with view types 1 to 3.
		if (view.getObjectID() == SummaKeys.Constants.PositionConstants.CANCEL_CARRY_FORWARD_SPECIAL_POSITION
				&& context.getAppFrameViewConfig() instanceof ClarkAppFrameViewConfig) {
			UserActionList viewTypes = new UserActionList(UIText.DE("Gewinnvortrag anzeigen"));
			for (byte viewType = 1; viewType <= 3; viewType++) {
				viewTypes.add(new PositionUserActions.RetainedEarningsViewTypeUserAction(context, (ClarkAppFrameViewConfig) context.getAppFrameViewConfig(),
						viewType));
			}
			list.addChildren(viewTypes);
			list.addSeparator();
		}
		if (selection.isMultiNodeSelection()) {
			// Offered only when every selected view is a position, checked by comparing counts:
			// three views of which two are positions give no entry.
			if (selection.getSelectedPositions().size() == selection.getSelectedViews().size()) {
				UserAction properties = new PositionUserActions.MultiplePositionsPropertiesUserAction(context, selection.getSelectedPositions());
				properties.setEnabled(modifiable);
				list.add(properties);
			}
		} else if (view instanceof PositionTreeDataNode) {
			// Single rows get their properties action with modifiable passed in instead of being
			// disabled.
			list.add(new PositionUserActions.PositionPropertiesUserAction(context, (PositionTreeDataNode) view, context.getAppFrameViewConfig(), modifiable));
		} else if (view instanceof AccountTreeDataNode) {
			list.add(new PositionUserActions.AccountPropertiesUserAction(context, UIText.DE("Eigenschaften"), context.getAppFrameViewConfig(), view,
					modifiable));
		}
	}

	/** Cut, copy, paste (also as reference), delete, rename and merge, as far as the selection allows them. */
	private void addEditActions(UserActionList list, PositionSelection selection, IdentifiableView view, boolean modifiable) {
		// One array of the selected dim objects serves both cut and copy.
		IdentifiableViewDimNode[] dimNodes = selection.getSelectedDimObjects().toArray(new IdentifiableViewDimNode[0]);
		// Cut hands this controller in as the runnable run after the clipboard is filled; copy
		// passes null.
		UserAction cut = new ClipboardUserAction(context, ClipboardContent.TYPE_CUT, dimNodes, this);
		cut.setEnabled(modifiable && selection.isCutActionEnabled());
		list.add(cut);
		UserAction copy = new ClipboardUserAction(context, ClipboardContent.TYPE_COPY, dimNodes, null);
		// Copy is not bound to modifiable, so it is available without the modify permission.
		copy.setEnabled(selection.isSingleSelectionCopyable() || selection.isMultiSelectionCopyable());
		list.add(copy);
		// Read once and offered both to paste and to paste as reference.
		IdentifiableView[] pasted = selection.getPasteObjects();
		if (view instanceof PositionTreeDataNode) {
			UserAction paste = new PositionPasteAction(context, (PositionTreeDataNode) view, Arrays.asList(pasted),
					IdentifiableViewDimNodeArrayClipBoardContent.fromClipboard());
			// Combines with the action's own enabled state, so paste stays off if the action
			// disabled itself.
			paste.setEnabled(paste.isEnabled() && modifiable && selection.isPasteActionEnabled());
			list.add(paste);
			UserAction pasteReferences = new PositionUserActions.PasteReferencesUserAction(context, UIText.DE("Als Referenz einfügen"), view, pasted);
			pasteReferences.setEnabled(modifiable && selection.canPasteViews(pasted));
			list.add(pasteReferences);
		}
		// Delete takes every selected view, rename only the current one.
		UserAction delete = new SarahUserActions.DeleteAllUserAction(context, selection.getSelectedViews());
		delete.setAccelerator(LNKeyStroke.DELETE_SELECTION);
		delete.setEnabled(modifiable && selection.isDeleteActionEnabled());
		list.add(delete);
		UserAction rename = new SarahUserActions.RenameUserAction(context, view);
		rename.setAccelerator(LNKeyStroke.RENAME);
		rename.setEnabled(modifiable && selection.isRenameActionEnabled());
		list.add(rename);
		// Merging is offered only for a multi-selection of accounts.
		if (selection.isAccountMultiSelection()) {
			UserAction merge = new PositionUserActions.MergeAccountsUserAction(context, true, selection.getSelectedViews());
			merge.setEnabled(modifiable);
			list.add(merge);
		}
		// Closes the edit group whether or not paste and merge were added.
		list.addSeparator();
	}

	/** Belege anzeigen on the value cell, and hiding its column or showing all of the financial view config's columns. */
	private void addValueActions(UserActionList list, MultiDimNode node, int column, FinancialMultiDimColumnSupport financialColumns) {
		IdentifiableView displayCurrency = financialColumns.getColumnContext().getDisplayCurrency();
		list.add(new PositionUserActions.ShowAccountSplitUpUserAction(context, node, column, financialColumns,
				displayCurrency == null ? -1 : displayCurrency.getObjectID()));
		// The table column is shifted by one to the column item index, so table column 1 is item
		// 0.
		AbstractFinancialViewColumnConfigContext columnContext = financialColumns.getColumnItem(-1, column - 1).getColumnConfigContext();
		IdentifiableView configNode = ((ClarkAppFrameViewConfig) context.getAppFrameViewConfig()).getFinancialViewConfig();
		List<AbstractFinancialViewColumnConfig> columns = viewModel.getColumnConfigs();
		// Hiding and showing columns need the column's config context, a FinancialViewConfigNode
		// and the view model's column configs; without any of them only the split-up action is
		// added.
		if (columnContext != null && configNode instanceof FinancialViewConfigNode && columns != null) {
			list.add(new PositionColumnsUserActions.HideOneColumnUserAction(context, UIText.DE("Spalte ausblenden"),
					columnContext.getFinancialViewColumnConfig(), columns, (FinancialViewConfigNode) configNode));
			list.add(new PositionColumnsUserActions.ShowAllColumnsUserAction(context, UIText.DE("Alle Spalten einblenden"), columns,
					(FinancialViewConfigNode) configNode));
		}
		list.addSeparator();
	}

	private void addCreateActions(UserActionList list, PositionTreeDataNode position, PositionSelection selection, MultiDimNode node) {
		// Each of these create actions is always added but enabled only where the selection allows
		// that element under the node, so disabled entries still show.
		list.add(enabled(new PositionUserActions.NewFolderUserAction(context, context.getAppFrameViewConfig(), position),
				selection.canCreateUnder(node, CreatableWorkspaceElement.FOLDER)));
		list.add(enabled(createNewPositionUserAction(UIText.DE("Neue Position"), position), selection.canCreateUnder(node, CreatableWorkspaceElement.POSITION)));
		list.add(enabled(createNewCalculatedPositionUserAction(position, UIText.DE("Neue Formelposition"),
				FormulaCalculationDelegateContainer.getEmptyFormulaContainer(), Symbol.NIL), selection.canCreateUnder(node, CreatableWorkspaceElement.FORMULA)));
		list.add(enabled(createNewCalculatedPositionUserAction(position, UIText.DE("Neue Zwischensumme"), new SubTotalCalculationDelegateContainer(),
				Symbol.NIL), selection.canCreateUnder(node, CreatableWorkspaceElement.SUM)));
		list.add(enabled(new PositionUserActions.NewEmptyPositionUserAction(context, context.getAppFrameViewConfig(), position),
				selection.canCreateUnder(node, CreatableWorkspaceElement.SEPARATOR_LINE)));
		// Unlike the others, the account action is left out instead of disabled: when the show
		// type is 3, when no account may be created there, or when the server read fails. The
		// server is asked only after both local checks pass.
		if (accountShowType != 3 && selection.canCreateUnder(node, CreatableWorkspaceElement.ACCOUNT)) {
			NewAccountInfo accountInfo = getNewAccountInfoFromServer(position);
			if (accountInfo != null) {
				list.add(createNewAccountUserAction(position, accountInfo));
			}
		}
	}

	/**
	 * Returns the same action, so creating and enabling fit in one add call.
	 */
	private static UserAction enabled(UserAction action, boolean enabled) {
		action.setEnabled(enabled);
		return action;
	}

	private void addDrillDownActions(UserActionList list, MultiDimNode node) {
		// Only the consolidatable support offers drill down; for any other support nothing, not
		// even a separator, is added.
		if (nodeSupport instanceof PositionConsolidatableMultiDimNodeSupport) {
			// Toggles: a node already broken down can be reset to value holders, any other node
			// broken down by consolidatables.
			if (nodeSupport.hasChangedChildrenDimension(node)) {
				list.add(new PositionUserActions.SetChildrenDimensionUserAction(context, UIText.DE("Aufgliederung aufheben"), nodeSupport, node,
						Dimension.ValueHolders));
			} else {
				list.add(new PositionUserActions.SetChildrenDimensionUserAction(context, UIText.DE("Nach Organisationselementen aufgliedern"),
						nodeSupport, node, Dimension.Consolidatables));
			}
			list.addSeparator();
		}
	}

	/**
	 * A subclass may override these factories to change the create actions built in
	 * addCreateActions. The target is cast to a position; addCreateActions passes only positions.
	 */
	protected PositionUserActions.NewAccountUserAction createNewAccountUserAction(IdentifiableView targetView, NewAccountInfo accountInfo) {
		return new PositionUserActions.NewAccountUserAction(context, (PositionTreeDataNode) targetView, accountInfo,
				(com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig) context.getAppFrameViewConfig());
	}

	protected PositionUserActions.NewPositionUserAction createNewPositionUserAction(@NotNull Data actBaseName, IdentifiableView targetView) {
		return new PositionUserActions.NewPositionUserAction(context, context.getAppFrameViewConfig(), actBaseName, targetView);
	}

	protected PositionUserActions.NewCalculatedPositionUserAction createNewCalculatedPositionUserAction(IdentifiableView targetView, @NotNull Data actBaseName,
			CalculationDelegateContainer calculationDelegateContainer, @NotNull Symbol symbol) {
		return new PositionUserActions.NewCalculatedPositionUserAction(context, context.getAppFrameViewConfig(), targetView, actBaseName,
				calculationDelegateContainer, symbol);
	}

	/** Puts the selected rows' positions and accounts on the clipboard, to be pasted below another position (moved when cut). */
	private static final class ClipboardUserAction extends ClientUserAction {

		private final byte type;
		private final IdentifiableViewDimNode[] dimNodes;
		@Nullable
		private final Runnable afterCut;

		ClipboardUserAction(UIContext uiContext, byte type, IdentifiableViewDimNode[] dimNodes, @Nullable Runnable afterCut) {
			// Any type other than TYPE_CUT is treated as copy for label, icon and keystroke.
			super(uiContext, type == ClipboardContent.TYPE_CUT ? UIText.DE("Ausschneiden") : UIText.DE("Kopieren"),
					type == ClipboardContent.TYPE_CUT ? Symbol.CUT_16 : Symbol.COPY_16);
			setAccelerator(type == ClipboardContent.TYPE_CUT ? LNKeyStroke.CUT : LNKeyStroke.COPY);
			this.type = type;
			this.dimNodes = dimNodes;
			this.afterCut = afterCut;
		}

		@Override
		protected void doExecute(ActionEvent event) {
			// The clipboard is filled first; the after-cut runnable runs afterwards, and only when
			// one was given.
			new IdentifiableViewDimNodeArrayClipBoardContent(type, dimNodes).toClipboard();
			if (afterCut != null) {
				afterCut.run();
			}
		}
	}
}
