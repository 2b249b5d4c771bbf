/*
 * Gives an app access to the host's adjustment level support: the create actions offered for an
 * element, and the rename, properties and sort dialogs, each completing through a promise. Every
 * call takes the element's named ref and the adjustment level API it belongs to.
 */
package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.string.Qid;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.adjustment_level.AdjustmentLevelElementApi;
import com.calnolio.fi_api.common.NamedRef;

import org.jetbrains.annotations.NotNull;

/**
 * The dialogs and actions of the hosting application for adjustment (valuation) levels.
 */
public interface AdjustmentLevelSupportFacade {

	/**
	 * Action id a create action can report when it adds a new adjustment level.
	 */
	Qid NEW_LEVEL = Qid.of("fi.adjustmentLevel.newLevel");

	IList<CreateElementAction> getNewActions(@NotNull NamedRef elementRef, @NotNull AdjustmentLevelElementApi api);

	Promise<Void> renameDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api);

	Promise<Void> showProperties(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api);

	Promise<Void> showSortDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, AdjustmentLevelElementApi api);
}
