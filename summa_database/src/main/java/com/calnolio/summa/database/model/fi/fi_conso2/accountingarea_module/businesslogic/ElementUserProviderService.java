/*
 * Service contract, which allows multiple instances, for supplying iterators over element users:
 * one for accounting area elements and one for script elements.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.util.usage.ElementUser;

import java.util.Iterator;

import ln.base_lang.MultipleInstancesAllowedService;

public interface ElementUserProviderService extends MultipleInstancesAllowedService {
	public Iterator<? extends ElementUser> getAccountingAreaElementUserIterator();
	public Iterator<? extends ElementUser> getScriptElementUserIterator();

}
