/*
 * Supplies default behaviour for the top node of the currency REST hierarchy. It reports no
 * parent, shows the folder-root symbol and never matches a search. It refuses to be re-parented,
 * copied or turned into an XML element. Its children are the three currency sub-roots, fetched
 * from the implementing object, which must also be a CurrencyFacade.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyFacade;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.other.Symbol;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A REST interface for the workspace container element
 *
 */
public interface CurrencyRestRoot extends CurrencyFolderRQLCapable {

	@Override
	default AbstractFolder getParent() {
		return null;
	}

	@Override
	default void setParent(Folder value) {
		throw new UnsupportedOperationException("snh");
	}

	default LNElement getLNXMLElement(String name) {
		throw new UnsupportedOperationException("snh");
	}

	@Override
	default FolderElement createCopy() {
		throw new UnsupportedOperationException("snh");
	}

	@Override
	@NotNull
	default Symbol getSymbol() {
		return Symbol.FOLDER_ROOT_16;
	}

	default boolean match(@NotNull SearchContext context) {
		return false;
	}

	@NotNull
	@Override
	default List<? extends SearchElement> getChildren() {
		// The cast throws ClassCastException unless the implementing class also implements
		// CurrencyFacade.
		CurrencyFacade rlm = (CurrencyFacade) this;
		List<SearchElement> ret = new ArrayList<>();
		// A new list is built on every call in a fixed order: transaction root, display root, then
		// conversion root.
		ret.add(rlm.getTransactionCurrencyRoot());
		ret.add(rlm.getDisplayCurrencyRoot());
		ret.add(rlm.getCurrencyConversionRoot());
		return ret;
	}
}
