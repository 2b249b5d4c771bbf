/*
 * Runs full text searches through the server's search servlet for a selection search widget,
 * offering only the name field. The query is trimmed and the fields are passed by enum name. A
 * null reply or a server access failure gives an empty list, and a failure is first shown to the
 * user through the UI context.
 */
package com.calnolio.sarah.client.search;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.FieldContainer;
import com.calnolio.lisa.widgets.selectionsearch.Fields;
import com.calnolio.lisa.widgets.selectionsearch.SearchEngine;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.FullTextSearchServlet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Searches the server's full text index of the model. By default it looks in the names; subclasses
 * offer further fields.
 */
public class FullTextSearchEngine implements SearchEngine<DefaultSearchResult> {

	@Nullable
	private final UIContext uiContext;

	public FullTextSearchEngine(@Nullable UIContext uiContext) {
		this.uiContext = uiContext;
	}

	@NotNull
	@Override
	public List<FieldContainer> getAllFields() {
		return Collections.singletonList(Fields.NAME.createContainer());
	}

	@NotNull
	@Override
	public List<DefaultSearchResult> search(@NotNull String text, @NotNull List<Fields> fields, @Nullable List<Data> types, int max) {
		String trimmed = text.trim();
		// Blank text or an empty field list returns no hits without contacting the server.
		if (trimmed.isEmpty() || fields.isEmpty()) {
			return Collections.emptyList();
		}
		List<String> fieldNames = new ArrayList<>();
		for (Fields field : fields) {
			// The server receives the enum constant names, e.g. "NAME".
			fieldNames.add(field.name());
		}
		try {
			List<DefaultSearchResult> results = ServletAccess.get(FullTextSearchServlet.class).readSearchResults(trimmed, fieldNames,
					types == null ? null : new ArrayList<>(types), max);
			return results == null ? Collections.emptyList() : results;
		} catch (ServerAccessException e) {
			// The error is shown and the caller simply gets no hits; the UI context may be null.
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			return Collections.emptyList();
		}
	}
}
