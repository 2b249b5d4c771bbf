/*
 * Specialises the generic change event manager for Summa. It wires in the Summa read/write
 * handler, column value converter and user delegate, and maps action and category IDs to UI text.
 * It gives historical rate journal handlers a report restricted to one category and the journal's
 * context. It also decides which categories need a context and when stored events or parameters
 * count as obsolete. The superclass is consulted first or last in every override, so Summa rules
 * only add to it.
 */
package com.calnolio.summa.database.model.changeevent;

import com.calnolio.changeevent.database.model.AbstractChangeEventSimpleTableReportCreator;
import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventSearchConfigSimpleTableReportCreator;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.changeevent.server.PersistentChangeEvent;
import com.calnolio.changeevent.server.PersistentChangeEventParameter;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.changeevent.ChangeEventUserDelegateImpl;
import com.calnolio.summa.database.model.changeevent.util.converter.SummaActionIDConverter;
import com.calnolio.summa.database.model.changeevent.util.converter.SummaCategoryIDConverter;
import com.calnolio.summa.database.model.changeevent.util.converter.SummaChangeEventColumnValueConverter;
import com.calnolio.summa.database.model.changeevent.util.converter.SummaChangeEventParameterConverter;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler;

import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.DateInterval;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public class SummaChangeEventManager extends ChangeEventManager implements DefaultObjectGraphMember {
    private static int FIELD_COUNT = 0;
    
    public SummaChangeEventManager() {
        // The three collaborators are fixed here for every instance built with this constructor.
        super(new SummaPersistentChangeEventReadWriteHandler(), new SummaChangeEventColumnValueConverter(), new ChangeEventUserDelegateImpl());
    }
    
    @NotNull
    public UIText getTextForActionID(int actionID) {
        return SummaActionIDConverter.convert(actionID);
    }
    
    @NotNull
    public UIText getTextForCategoryID(short categoryID) {
        return SummaCategoryIDConverter.convert(categoryID);
    }
    
    @Override
    public AbstractChangeEventSimpleTableReportCreator getChangeEventSimpleTableReportCreatorForIdentifiable(Identifiable identifiable, boolean addActions) {
        // Only historical rate journal handlers get a search-config report. The addActions flag is
        // not used in this branch, and all other identifiables get the superclass report.
        if (identifiable instanceof PersistentHistoricalRateJournalHandler) {
            return createSearchConfigSimpleTableReportCreator(new ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig() {
                public short[] getCategories() {
                    // Restricts the search to category 64 only.
                    return new short[]{64};
                }
                @Override
                @NotNull
                public DateInterval getDateInterval() {
                    return DateInterval.NIL;
                }
                @Override
                public Set<Long> getUserOIDs() {
                    return null;
                }
                @Override
                public long[] getContextOIDs() {
                    // Searches by the journal's object ID rather than the handler's own ID.
                    return new long[]{((PersistentHistoricalRateJournalHandler) identifiable).getJournal().getObjectID()};
                }              
            });
        } else {
            return super.getChangeEventSimpleTableReportCreatorForIdentifiable(identifiable, addActions);
        }
    }
    
    public ChangeEventSearchConfigSimpleTableReportCreator createSearchConfigSimpleTableReportCreator(ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig config) {
        // The report is created with every column available.
        return SummaChangeEventSearchConfigSimpleTableReportCreator.createWithAllColumns(config);
    }
    
    @Override
    protected RequireContext categoryRequiresContext(short categoryID) {
        // Listed categories always need a context, and 118 leaves the decision to the individual
        // event. Any other ID falls back to the superclass.
        switch (categoryID) {
            case 50:
            case 51:
            case 58:
            case 59:
            case 60:
            case 63:
            case 64:
            case 73:
            case 92:
            case 126:
            case 128:
            case 151:
            case 152:
            case 153:
            case 155:
                return RequireContext.YES;
                
            case 118:
                return RequireContext.DEPENDS_ON_CHANGE_EVENT;
                
            default:
                return super.categoryRequiresContext(categoryID);
        }
    }
    
    @Override
    protected boolean isObsolete(PersistentChangeEvent changeEvent) {
        // if the core superclass decides on it, result is identical
        if (super.isObsolete(changeEvent)) {
            return true;
        }
        
        // An event is obsolete when the object it refers to no longer exists. Categories 58, 59
        // and 60 need a context but are not listed here, so only the superclass can mark them
        // obsolete.
        switch (changeEvent.getCategoryID()) {
            case 50:
            case 51:
            case 63:
            case 64:
            case 73:
            case 92:
            case 128:
            case 151:
            case 152:
            case 153:
            case 155:
                return !existsIdentifiable(changeEvent.getContextOID());
            case 118:
                // only a context other than -5678L has to exist
                if (-5678L != changeEvent.getContextOID()) {
                    return !existsIdentifiable(changeEvent.getContextOID());
                } else {
                    return false;
                }
            case 126:
                // Category 126 is checked against the owner OID, not the context OID.
                return !existsIdentifiable(changeEvent.getOwnerOID());
            default:
                return false;
        }
    }
    
    @Override
    protected boolean isParameterObsolete(int parameterID) {
        // if the core superclass decides on it, result is identical
        if (super.isParameterObsolete(parameterID)) return true;
        
        // Parameter IDs 5000, 5001, 5009 and 5024 are always obsolete, on top of whatever the
        // superclass rejects.
        return (parameterID == 5009) || (parameterID == 5024) || (parameterID == 5001)  || (parameterID == 5000);
    }
    
    protected ChangeEventParameter createChangeEventParameterFromPersistentChangeEventParameter(PersistentChangeEventParameter persistentChangeEventParameter) {
        // Conversion to the transient parameter form is delegated to the Summa converter.
        return SummaChangeEventParameterConverter.convert(persistentChangeEventParameter);
    }
    
    public SummaChangeEventManager(LogConstructorElement element) {
        super(element);
    }
    
    public SummaChangeEventManager(InstanceConstructorElement element) {
        super(element);
    }
    
}
