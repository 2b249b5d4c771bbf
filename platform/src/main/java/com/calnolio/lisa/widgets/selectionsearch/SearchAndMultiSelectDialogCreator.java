package com.calnolio.lisa.widgets.selectionsearch;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that searches objects with a {@link SearchEngine} and lets the user choose several hits.
 */
public final class SearchAndMultiSelectDialogCreator {

	private SearchAndMultiSelectDialogCreator() {
	}

	/**
	 * Lets the user search objects of a kind and choose some.
	 *
	 * @param typeName the kind of objects, e.g. "Lizenz"; shown in the title
	 * @return the chosen hits; empty if the dialog was cancelled
	 */
	@NotNull
	public static <R extends DefaultSearchResult> ComplexDataResult<List<R>> showDialog(@NotNull UIContext context,
			@NotNull SearchEngine<R> engine, @Nullable Data<?> typeName) {
		AbstractSearchDialogContent<R> content = new AbstractSearchDialogContent<>(engine, null, true);
		Data<?> title = typeName == null ? SearchAndSingleSelectDialogCreator.SEARCH_DIALOG_TITLE
				: UIText.textDE("%1 suchen").param("%1", typeName).build();
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).owner(context).title(title).content(content.getPanel()).create();
		dialog.show();
		List<R> chosen = dialog.isCanceled() ? Collections.emptyList() : content.getSelectedResults();
		return new ComplexDataResult<>(dialog.isCanceled(), chosen);
	}
}
