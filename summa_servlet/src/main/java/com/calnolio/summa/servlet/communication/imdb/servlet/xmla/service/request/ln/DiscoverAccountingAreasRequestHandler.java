/*
 * Answers the DISCOVER_LEGALENTITIES discover request by listing financial areas with the object
 * ID and name columns that DiscoverIdentifiableResultSet fills. doGetData chains two iterators
 * from the accounting area facade and wraps them in a result set that applies the given
 * restriction handlers and then a per-area access check.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln;

import com.calnolio.permission.SecurityManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.servlet.communication.imdb.servlet.xmla.service.request.ln.restrictions.RestrictionHandler;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collection;
import java.util.Iterator;

import ln.base_util.IteratorUtil.MultipleIterator;

/**
 * Class for the discovery of all legal entities
 */
public class DiscoverAccountingAreasRequestHandler extends DiscoverRequestHandler2<FinancialArea> {	

	public DiscoverAccountingAreasRequestHandler() {
	}

	@Override
	public String getSchemaRowsetName() {
		return "DISCOVER_LEGALENTITIES";
	}
	
	@Override
	public String getUUID() {
		return "C5BAAF20-A0CC-4066-B09C-D88E344D184D";	
	}
	
	@Override
	public String getDescription() {
		return "A list of all legal entities.";
	}
	
	@Override
	protected DiscoverLNResultSet<FinancialArea> doGetData(Collection<RestrictionHandler<FinancialArea>> restrictions) {
		/*
		 * First, list normal accounting areas. Afterwards, the consolidation areas are listed.
		 */
		final MultipleIterator<FinancialArea> iterator = new MultipleIterator<FinancialArea>(new Iterator[] {
				SummaRoot.current().getAccountingAreaFacade().getAccountingAreasWithoutConsolidationAreas(),
				SummaRoot.current().getAccountingAreaFacade().getConsolidationAccountingAreas()});
		
		// Rows follow the chained order, so every plain accounting area comes before the first
		// consolidation area.
		return new DiscoverIdentifiableResultSet<FinancialArea>(iterator, getColumnData(), restrictions) {
			@Override
			@SuppressWarnings("deprecation")
			protected boolean isPermitted(FinancialArea eaOid) {
				// Each area kind is checked against its own access permission; a FinancialArea of
				// any other kind is never listed.
				if(eaOid instanceof AccountingAreaElement) {
					return SecurityManager.current().hasPermission(SummaPermissions.createAccountingAreaAccessPermission(eaOid.getObjectID(), false));
				} else if (eaOid instanceof ConsolidationAreaElement) {
					return SecurityManager.current().hasPermission(SummaPermissions.createConsolidationAreaAccessPermission(eaOid.getObjectID(), false));
				} else {
					return false;
				}
			}
		};
	}

}
