/*
 * Static helpers that give a currency folder element its REST parent, falling back to the currency
 * facade at the top, and its depth level counted from the root.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;

public final class CurrencyRestUtil {
	private CurrencyRestUtil() {
		throw new UnsupportedOperationException("snh");
	}

	public static CurrencyFolderRQLCapable getParent(final FolderElement element) {
		final Folder parentFolder = element.getParent();

		if (parentFolder == null) {
			return SummaRoot.current().getCurrencyFacade();

		} else {
			return (CurrencyFolderRQLCapable) parentFolder;
		}
	}

	/**
	 * Starts at -1 and counts the element plus each ancestor, then adds one unless the element is
	 * top-level: no parent gives 0, one parent gives 2, two ancestors give 3.
	 */
	public static int calculateLevel(final FolderElement folder) {
		int level = -1;

		FolderElement iter = folder;
		do {
			level++;
			iter = (FolderElement) iter.getParent();
		} while (iter != null);

		if (level != 0) {
			level++;
		}

		return level;
	}
}
