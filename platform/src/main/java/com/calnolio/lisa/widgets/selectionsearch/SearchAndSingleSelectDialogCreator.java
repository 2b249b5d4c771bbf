package com.calnolio.lisa.widgets.selectionsearch;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.complexdata.ComplexDataDialogCreator;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;
import com.calnolio.lisa.widgets.complexdata.Mode;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that searches objects with a {@link SearchEngine} and lets the user choose one hit.
 *
 * @param <R> the kind of hits
 */
public class SearchAndSingleSelectDialogCreator<R extends DefaultSearchResult> extends ComplexDataDialogCreator<IdentifiableView> {

	/** The title of the search dialog. */
	public static final Data SEARCH_DIALOG_TITLE = UIText.DE("Suchen");

	@NotNull
	private final AbstractSearchDialogContent<R> content;

	/**
	 * @param types           the kinds of objects to find (null or empty for all)
	 * @param restrictToTypes whether only objects of the kinds are found; else the kinds are not used
	 */
	protected SearchAndSingleSelectDialogCreator(@NotNull UIContext context, @NotNull SearchEngine<R> engine, @Nullable List<Data> types,
			boolean restrictToTypes) {
		super(context, Mode.WRITE);
		this.content = new AbstractSearchDialogContent<>(engine, restrictToTypes && types != null && !types.isEmpty() ? types : null, false);
	}

	/**
	 * Lets the user search objects of a kind and choose one.
	 *
	 * @param typeName        the kind of objects, e.g. "Verbindung"; shown in the title
	 * @param restrictToTypes whether only objects of that kind are found
	 * @return the chosen hit; null if the dialog was cancelled or nothing was chosen
	 */
	@NotNull
	public static <R extends DefaultSearchResult> ComplexDataResult<R> showDialog(@NotNull UIContext context, @NotNull SearchEngine<R> engine,
			@Nullable Data<?> typeName, boolean restrictToTypes) {
		List<Data> types = typeName == null ? null : Collections.singletonList(typeName);
		Data<?> title = typeName == null ? SEARCH_DIALOG_TITLE : UIText.textDE("%1 suchen").param("%1", typeName).build();
		return show(new SearchAndSingleSelectDialogCreator<>(context, engine, types, restrictToTypes), context, title, null);
	}

	/**
	 * Lets the user search objects of the given kinds and choose one.
	 *
	 * @param types           the kinds of objects to find
	 * @param restrictToTypes whether only objects of those kinds are found
	 */
	@NotNull
	public static <R extends DefaultSearchResult> ComplexDataResult<R> showDialog(@NotNull UIContext context, @NotNull SearchEngine<R> engine,
			@Nullable List<Data> types, boolean restrictToTypes) {
		return show(new SearchAndSingleSelectDialogCreator<>(context, engine, types, restrictToTypes), context, SEARCH_DIALOG_TITLE, null);
	}

	/**
	 * Lets the user search any object and choose one; the search starts with the text, if one is
	 * given. A chosen object is opened through the hyperlink handler, if one is given.
	 */
	@NotNull
	public static <R extends DefaultSearchResult> ComplexDataResult<R> showDialog(@NotNull UIContext context, @NotNull SearchEngine<R> engine,
			@Nullable HyperlinkHandler hyperlinkHandler, @Nullable String searchString) {
		SearchAndSingleSelectDialogCreator<R> creator = new SearchAndSingleSelectDialogCreator<>(context, engine, null, false);
		ComplexDataResult<R> result = show(creator, context, SEARCH_DIALOG_TITLE, searchString);
		if (hyperlinkHandler != null && !result.wasDialogCanceled() && result.getResult() != null && result.getResult().getObjectID() >= 0) {
			hyperlinkHandler.handleHyperlink(InternalURL.create(result.getResult().getObjectID()).toString());
		}
		return result;
	}

	@NotNull
	private static <R extends DefaultSearchResult> ComplexDataResult<R> show(@NotNull SearchAndSingleSelectDialogCreator<R> creator,
			@NotNull UIContext context, @NotNull Data<?> title, @Nullable String searchString) {
		if (searchString != null && !searchString.isEmpty()) {
			creator.setSearchString(searchString);
		}
		XOKCancelDialog dialog = creator.getBuilder(context, title, Mode.WRITE, false).create();
		dialog.show();
		R chosen = dialog.isCanceled() ? null : creator.getSearchResult();
		return new ComplexDataResult<>(dialog.isCanceled(), chosen);
	}

	@NotNull
	@Override
	protected JComponent getContentComponent() {
		return content.getPanel();
	}

	/** The hit chosen in the list; null for none. */
	@Nullable
	protected R getSearchResult() {
		return content.getSelectedResult();
	}

	/** Puts the text into the search field (without searching). */
	protected void setSearchString(String searchString) {
		content.setSearchString(searchString);
	}

	/** Searches for the text in the search field. */
	protected void startNewSearch() {
		content.startNewSearch();
	}

	/** The chosen object: its object ID, name and symbol; null for none. */
	@Nullable
	@Override
	protected IdentifiableView getData() {
		R result = getSearchResult();
		if (result == null || result.getObjectID() < 0) {
			return null;
		}
		IdentifiableView view = new IdentifiableView(result.getObjectID());
		view.setNameData(result.getName());
		view.setSymbol(result.getSymbol());
		return view;
	}

	/** Searches for the object's name and selects its hit; null clears the choice. */
	@Override
	protected void setData(@Nullable IdentifiableView data) {
		if (data == null) {
			content.clearSelection();
			return;
		}
		String name = data.getNameData() == null ? "" : DisplayDataFormatContextManager.toDisplayString(data.getNameData());
		setSearchString(name.isEmpty() ? String.valueOf(data.getObjectID()) : name);
		startNewSearch();
		content.selectObject(data.getObjectID());
	}
}
