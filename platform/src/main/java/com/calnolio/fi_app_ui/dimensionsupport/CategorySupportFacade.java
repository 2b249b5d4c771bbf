package com.calnolio.fi_app_ui.dimensionsupport;

import com.calnolio.actor.async.Promise;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.string.Qid;
import com.calnolio.document.element.window.Surface;
import com.calnolio.fi_api.category.AccountRef;
import com.calnolio.fi_api.category.CalculatedCategoryRef;
import com.calnolio.fi_api.category.CategoryApi;
import com.calnolio.fi_api.category.ItemRef;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;

import org.jetbrains.annotations.NotNull;

/**
 * The dialogs and actions of the hosting application for the elements of a category (chart of
 * accounts).
 */
public interface CategorySupportFacade {

	Qid NEW_POSITION = Qid.of("fi.category.newPosition");
	Qid NEW_ACCOUNT = Qid.of("fi.category.newAccount");

	/** The category an element is shown in. */
	record CategoryContext(@NotNull CategoryApi api) {
	}

	Promise<Void> showAccountProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull AccountRef accountRef);

	Promise<Void> showItemProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull ItemRef itemRef);

	Promise<Void> showCalculatedCategoryProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext,
			@NotNull CalculatedCategoryRef calculatedCategoryRef);

	Promise<Void> showFolderProperties(@NotNull Surface currentSurface, @NotNull CategoryContext categoryContext, @NotNull FolderRef folderRef);

	Promise<Void> showSortDialog(@NotNull Surface surface, @NotNull NamedRef elementRef, CategoryApi api);

	/** The actions that create elements in the folder; empty when none may be created. */
	IList<CreateElementAction> getNewActions(@NotNull NamedRef folderRef, CategoryApi api);

	Promise<Void> deleteElement(@NotNull Surface surface, @NotNull NamedRef elementRef, CategoryApi api);
}
