/*
 * Marks an element that may be stored in a display currency folder, as both a folder element and a
 * currency element.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AttributableCurrency2Element;

interface DisplayCurrencyElement extends FolderElement, AttributableCurrency2Element {}
