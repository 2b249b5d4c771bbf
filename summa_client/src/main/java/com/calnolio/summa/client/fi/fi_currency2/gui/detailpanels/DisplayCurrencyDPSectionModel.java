package com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels;

/**
 * Adds nothing; it gives getDPSectionModelClass a distinct model class for display currencies.
 */
public class DisplayCurrencyDPSectionModel extends CurrencyDPSectionModelBase {

}

// vim: set ts=4 sw=4:
