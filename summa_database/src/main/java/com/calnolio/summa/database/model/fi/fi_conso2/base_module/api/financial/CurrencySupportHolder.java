/*
 * Gives access to an element's CurrencySupport, which is declared never null.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;

import org.jetbrains.annotations.NotNull;

public interface CurrencySupportHolder {

    @NotNull
    CurrencySupport getCurrencySupport();

}
