/*
 * Menu action, bound to the full-text-search key stroke, that opens a single-selection search
 * dialog backed by a full-text search engine; the result the user chooses is handled by an OID
 * navigation hyperlink handler.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNKeyStroke;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.lisa.widgets.selectionsearch.SearchEngine;
import com.calnolio.sarah.client.misc.DefaultOIDNavigationHyperlinkHandler;
import com.calnolio.sarah.client.search.FullTextSearchEngine;
import com.calnolio.sarah.client.useraction.ClientUserAction;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public class SearchIndexUserAction extends ClientUserAction
{
	public SearchIndexUserAction(UIContext context)
	{
		super(context, UIText.DE("Suche"), Symbol.FIND_16);
		setAccelerator(LNKeyStroke.FULL_TEXT_SEARCH);
	}
	
	@Override
	protected void doExecute(ActionEvent e)
	{
		// A fresh handler is created on each execution, bound to this action's UI context.
		DefaultOIDNavigationHyperlinkHandler oidHandler = new DefaultOIDNavigationHyperlinkHandler(this.getUIContext());
		SearchAndSingleSelectDialogCreator.showDialog(this.getUIContext(),
				(SearchEngine)new FullTextSearchEngine(getUIContext()), oidHandler, null);
	}
}
