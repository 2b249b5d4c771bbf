/*
 * A package-private marker type for currency conversion elements that combines folder and
 * attributable currency behaviour without adding members.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.AttributableCurrency2Element;

interface CurrencyConversionElement extends FolderElement, AttributableCurrency2Element {

}
