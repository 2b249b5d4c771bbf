package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.iconrowformatsupport;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.base_data.other.Symbol;

/**
 * Holder of a {@link IconRowFormatSupport}.
 *
 */
public interface IconRowFormatHolder extends Identifiable{

    void notifyElementUserChanged();

    Symbol getDefaultSymbol();

    /**
     * Row format ID used when a support is initialised from defaults.
     */
    int getDefaultRowFormatID();

}
