/*
 * Marker type for the elements a transaction currency folder accepts, combining folder membership
 * with currency attributes.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AttributableCurrency2Element;

interface TransactionCurrencyElement extends FolderElement, AttributableCurrency2Element {
}
