/*
 * Supplies the adjustment-level actions for a dimension UI: offering a new level, renaming,
 * showing properties and sorting. The new-level, rename and properties paths read the node fresh
 * from the valuation level servlet. Sorting instead resolves the node from the client-side
 * valuation level tree model of DimensionAccess. The dialogs themselves are delegated to
 * AssistantDimensionSupport, and uiContext is used for both those dialogs and server error
 * messages.
 */
package com.calnolio.summa.client.program.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementApi;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_app_ui.dimensionsupport.AdjustmentLevelSupportFacade;
import com.calnolio.fi_app_ui.dimensionsupport.CreateElementAction;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.valuationlevel.controllers.ValuationLevelPopupController;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;

import org.jetbrains.annotations.NotNull;

/**
 * {@link AssistantAdjustmentLevelSupport} implements {@link AdjustmentLevelSupportFacade}
 *
 */
public class AssistantAdjustmentLevelSupport implements AdjustmentLevelSupportFacade {

	/**
	 * Used for creating the new-level action, for the dialogs and for showing server errors.
	 */
	private final UIContext uiContext;
	
	/**
	 * Creates a new {@link AssistantAdjustmentLevelSupport}.
	 */
	public AssistantAdjustmentLevelSupport(@NotNull UIContext uiContext) {
		this.uiContext = uiContext;
	}
	
	@Override
	public IList<CreateElementAction> getNewActions(@NotNull NamedRef elementRef, @NotNull AdjustmentLevelElementApi api) {
		final TreeDataNode node = readValuationLevel2(elementRef.oid());
		// A null here means either no such level or a failed server read whose error was already
		// shown; in both cases no create action is offered.
		if (node == null) {
			return IList.of();
		}
		final UserAction action = ValuationLevelPopupController.createValuationLevelAction(node, uiContext);
		// Only an AbstractUserAction can be adapted into a CreateElementAction, so any other
		// UserAction also yields an empty list.
		if (action instanceof AbstractUserAction) {
			return IList.of(new CreateElementActionAdapter(AdjustmentLevelSupportFacade.NEW_LEVEL, (AbstractUserAction) action));
		} else {
			return IList.of();
		}
	}
	
	@Override
	public Promise<Void> renameDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api) {
		return AssistantDimensionSupport.showRenameDialog(uiContext, elementRef, ref -> readValuationLevel2(ref.oid()));
	}
	
	@Override
	public Promise<Void> showProperties(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api) {
		return AssistantDimensionSupport.showFolderPropertyDialog(uiContext, elementRef, ref -> readValuationLevel2(ref.oid()));
	}

	@Override
	public Promise<Void> showSortDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api) {
		// Unlike rename and properties, the sort dialog looks the node up in the DimensionAccess
		// tree model instead of calling the servlet.
		return AssistantDimensionSupport.showSortDialog(uiContext, elementRef,
				ref -> DimensionAccess.getInstance().getValuationLevelTreeDataModel().getTreeDataNodeForOID(ref.oid()));
	}

	/**
	 * Reads one valuation level by object ID from the server. On a ServerAccessException it shows
	 * the error through uiContext and returns null, so every caller must treat null as "nothing to
	 * work on".
	 */
	private TreeDataNode readValuationLevel2(long oid) {
		try {
			final ValuationLevelPanelServlet servlet = ServletAccess.get(ValuationLevelPanelServlet.class);
			return servlet.readValuationLevel(oid);
		} catch (ServerAccessException exc) {
			ServerAccessUIUtil.showErrorMessage(uiContext, exc);
			return null;
		}
	}
}
