/*
 * Persists a column configuration that adds no fields of its own, so field storage, XML handling
 * and container filling all come from its superclass. It only supplies the default container from
 * CurrencyRateFinancialViewColumnConfig and the fixed type code 6.
 */
package com.calnolio.summa.database.model.financial.viewconfig;

import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.CurrencyRateFinancialViewColumnConfig;

import java.util.List;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

public class PersistentCurrencyRateFinancialViewColumnConfig extends AbstractPersistentDiffFinancialViewColumnConfig
		implements DefaultObjectGraphMember {

	private static int firstFieldIndex = 0;

	/**
	 * Every constructor only delegates to the superclass, passing its arguments through unchanged.
	 */
	protected PersistentCurrencyRateFinancialViewColumnConfig(AbstractFinancialViewColumnConfig cont, List<AbstractFinancialViewColumnConfig> listCont) {
	    super(cont, listCont);
    }

	protected PersistentCurrencyRateFinancialViewColumnConfig(LNElement element) {
		super(element);
    }

	@Override
	public AbstractFinancialViewColumnConfig createDefaultContainer() {
		return CurrencyRateFinancialViewColumnConfig.getDefaultContainer();
	}

	@Override
	public byte getType() {
		return 6;
	}

	public PersistentCurrencyRateFinancialViewColumnConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentCurrencyRateFinancialViewColumnConfig(InstanceConstructorElement element) {
		super(element);
	}
}
