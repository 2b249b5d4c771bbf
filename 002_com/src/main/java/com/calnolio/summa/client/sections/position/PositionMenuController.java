package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.position.columns.PositionMultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimColumnSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNodeSupport;
import com.calnolio.summa.client.sections.position.multidim.MultiDimViewModel;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.container.NewAccountInfo;
import com.calnolio.summa.shared.container.calculatedposition.CalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The context menu of a position tree: create folders, positions, calculated positions and
 * accounts below the chosen position, drill down into the consolidatables, and show properties.
 */
public class PositionMenuController implements AbstractLNTreeTableViewModel.UserInteractionController {

	protected final ExplorerContext context;
	protected final MultiDimViewModel viewModel;
	protected final MultiDimColumnSupport columnSupport;
	protected final MultiDimNodeSupport nodeSupport;
	protected final long positionModelOID;
	/** The account show type the menu is built for; 0 where the view config decides. */
	private final byte accountShowType;

	public PositionMenuController(@NotNull ExplorerContext context, @NotNull MultiDimViewModel viewModel, @NotNull MultiDimColumnSupport columnSupport,
			@NotNull MultiDimNodeSupport nodeSupport, long positionModelOID) {
		this(context, viewModel, columnSupport, nodeSupport, positionModelOID, (byte) 0);
	}

	public PositionMenuController(@NotNull ExplorerContext context, @NotNull MultiDimViewModel viewModel, @NotNull MultiDimColumnSupport columnSupport,
			@NotNull MultiDimNodeSupport nodeSupport, long positionModelOID, byte accountShowType) {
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
			return ServletAccess.get(FinancialPositionPopupServlet.class).readNewAccountInfoForPosition(position.getObjectID());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(null, e);
			return null;
		}
	}

	@Override
	public UserActionList getUserActionList(LNTreeTableContext tableContext) {
		UserActionList list = new UserActionList();
		Object[] selected = tableContext.getSelection().getSelectedNodes();
		if (selected.length != 1 || !(selected[0] instanceof MultiDimNode)) {
			return list;
		}
		MultiDimNode node = (MultiDimNode) selected[0];
		Object viewNode = node.getViewNode();
		boolean modifiable = com.calnolio.permission.SecurityManager.current()
				.hasPermission(SummaPermissions.HierarchyPermissions.createSectionModifyPermission(positionModelOID));
		if (viewNode instanceof PositionTreeDataNode) {
			PositionTreeDataNode position = (PositionTreeDataNode) viewNode;
			if (modifiable && tableContext.isUsable()) {
				addCreateActions(list, position);
				list.addSeparator();
			}
			addDrillDownActions(list, node);
			list.add(new PositionUserActions.PositionPropertiesUserAction(context, position, context.getAppFrameViewConfig(), false));
		} else if (viewNode instanceof AccountTreeDataNode) {
			// the postings behind the value of the cell chosen, in the display currency shown
			LNTreeTableCell cell = tableContext.getInteractedCell();
			DisplayCurrencyTreeDataNode displayCurrency = ((com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig) context.getAppFrameViewConfig())
					.getFirstEnabledDisplayCurrency();
			if (cell != null && columnSupport instanceof PositionMultiDimColumnSupport && displayCurrency != null) {
				list.add(new PositionUserActions.ShowAccountSplitUpUserAction(context, node, cell.getColumn(),
						(PositionMultiDimColumnSupport) columnSupport, displayCurrency.getObjectID()));
			}
			list.add(new PositionUserActions.AccountPropertiesUserAction(context, UIText.DE("Eigenschaften"), context.getAppFrameViewConfig(),
					(AccountTreeDataNode) viewNode, false));
		} else if (nodeSupport.hasChangedChildrenDimension(node) || node.getParent() != null) {
			addDrillDownActions(list, node);
		}
		return list;
	}

	private void addCreateActions(UserActionList list, PositionTreeDataNode position) {
		list.add(new PositionUserActions.NewFolderUserAction(context, context.getAppFrameViewConfig(), position));
		list.add(createNewPositionUserAction(UIText.DE("Neue Position"), position));
		list.add(createNewCalculatedPositionUserAction(position, UIText.DE("Neue Formelposition"),
				FormulaCalculationDelegateContainer.getEmptyFormulaContainer(), Symbol.NIL));
		list.add(createNewCalculatedPositionUserAction(position, UIText.DE("Neue Zwischensumme"), new SubTotalCalculationDelegateContainer(),
				Symbol.NIL));
		list.add(new PositionUserActions.NewEmptyPositionUserAction(context, context.getAppFrameViewConfig(), position));
		if (accountShowType != 3) {
			NewAccountInfo accountInfo = getNewAccountInfoFromServer(position);
			if (accountInfo != null) {
				list.add(createNewAccountUserAction(position, accountInfo));
			}
		}
	}

	private void addDrillDownActions(UserActionList list, MultiDimNode node) {
		if (nodeSupport instanceof PositionConsolidatableMultiDimNodeSupport) {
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
}
