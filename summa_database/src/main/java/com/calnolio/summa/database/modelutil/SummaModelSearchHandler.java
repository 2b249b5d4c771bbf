/*
 * Resolves the object ID at which a model search starts. An ObjectIDSearchParameter supplies that
 * ID directly. A JournalKey is resolved through its time level OID and financial area OID to that
 * area's journal, and the ID of the journal's folder handler is returned.
 */
package com.calnolio.summa.database.modelutil;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.server.model.util.ModelSearchHandler;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.notification.JournalKey;

/**
 * Customisations for Summa Search.
 */
public class SummaModelSearchHandler implements ModelSearchHandler {
    
    @Override
    public long getSearchStartOID(SearchContext.SearchParameter searchParam) {
        try {
            if (searchParam instanceof SearchContext.ObjectIDSearchParameter)
                return ((SearchContext.ObjectIDSearchParameter) searchParam).getObjectID();
        } catch (RuntimeException e) {
            throw passThrough(e);
        }
        
        // Reached only when the parameter is not an ObjectIDSearchParameter.
        if (searchParam instanceof JournalKey) {
            JournalKey jk = (JournalKey) searchParam;
            TimeLevel tl = (TimeLevel) IdentifiableManager.current()
                    .getIdentifiableThrowRuntimeException(jk.getTimeLevelOID());
            Journal j = tl.getJournal((FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    jk.getFinancialAreaOID()));
            return j.getJournalFolderHandler().getObjectID();
        }
        // Also reached for a null parameter, since instanceof is false for null.
        throw new RuntimeException("unknown SearchParameter type!");
    }
    
    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }
    
}
