package com.calnolio.identifiable.database.model.folder;

import ln.base_data.other.Symbol;

/**
 * A folder whose symbol and row format the user can set.
 */
public interface FolderProperties {

	Symbol getSymbol();

	void setSymbol(Symbol symbol);

	int getRowFormatID();

	void setRowFormatID(int rowFormatID);
}
