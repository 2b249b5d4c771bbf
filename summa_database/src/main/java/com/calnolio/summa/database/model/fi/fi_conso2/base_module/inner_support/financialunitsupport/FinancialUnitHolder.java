package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;

import ln.imdb.Persistent;
import ln.imdb.veto.KillingVetoer;

/**
 * Holder of an {@link AbstractFinancialUnitSupport}.
 *
 */
@Persistent
public interface FinancialUnitHolder extends KillingVetoer, Identifiable, PanelDataCapable, PanelDataProvider{

}
