/*
 * Contract for objects that expose their transaction category as an IdentifiableView, which is
 * declared never null.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import org.jetbrains.annotations.NotNull;

public interface TransactionCategoryOwner {

	@NotNull
	public IdentifiableView getTransactionCategory();  

}
