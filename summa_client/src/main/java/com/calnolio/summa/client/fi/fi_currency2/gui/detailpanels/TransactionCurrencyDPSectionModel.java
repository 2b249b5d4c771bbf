package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

/**
 * Adds nothing; it gives getDPSectionModelClass a distinct model class for transaction currencies.
 */
public final class TransactionCurrencyDPSectionModel extends CurrencyDPSectionModelBase {

}

// vim: set ts=4 sw=4:
