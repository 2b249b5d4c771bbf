package com.calnolio.lisa.widgets.combobox;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A combo box model whose items can be replaced.
 */
public interface MutableLNComboBoxModel<T> extends LNComboBoxModel<T> {

	/** The property told of a change of the item list. */
	String ITEM_LIST_CHANGED = "itemListChanged";

	/** Offers the given items from now on. */
	void setItemList(@NotNull List<? extends T> itemList);

	/** The items offered. */
	@NotNull
	List<? extends T> getList();
}
