/*
 * Reports a consolidation unit's move between consolidation areas when its parent changes. When
 * the model is initialized, setParent looks up the unit's consolidation area before and after the
 * superclass changes the parent. It then sends two notifications to the organisation element
 * facade, first for the old area and then for the new one, each with a German message. Either area
 * may be null: the unit had no parent, or has none now. Before initialization the parent is
 * changed and nothing is reported.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;

import java.util.Set;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;

public final class PersistentConsolidationUnitChildParentSupport
        extends FinancialChildParentSupport<ConsolidationAreaElement>
        implements DefaultObjectGraphMember {

    private static int counter = 0;
    
    public PersistentConsolidationUnitChildParentSupport(@NotNull PersistentConsolidationUnit owner) 
    {
        super(owner);
    } 
 
    @Override
    public void setParent(ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) 
    {
        boolean modelInitialized = ModelRoot.isModelInitialized();
        // The old area has to be looked up before super.setParent runs, because afterwards the
        // lookup would resolve through the new parent; it is null when the model is not
        // initialized or the unit has no parent.
        PersistentConsolidationArea oldParent = modelInitialized
                ? getOwner().getChildParentSupport().getParent() != null
                ? ConsolidationAreaElementManager.findConsolidationArea(getOwner())
                : null : null;

        super.setParent(newParent, hints);

        if (modelInitialized) 
        {
            // Same lookup as for the old area, now resolving through the parent just set; null
            // when the unit was detached.
            PersistentConsolidationArea currentParent = getOwner().getChildParentSupport().getParent() != null
                    ? ConsolidationAreaElementManager.findConsolidationArea(getOwner())
                    : null;

            // Both the old and the new consolidation area are notified about the change
            SummaRoot.current().getOrganisationElementFacade().notifyUnitsChanged(oldParent,
                    "ConsolidationUnit " + getOwner().getNameAsString() + 
                            " wurde in Originalstruktur entfernt/weg verschoben" +
                            " vom Konsolidierungskreis " + (oldParent != null ? oldParent.getNameAsString(): null));
            
            // Both notifications are sent even if the old and new area are the same or null, in
            // which case the message text contains "null" as the area name.
            SummaRoot.current().getOrganisationElementFacade().notifyUnitsChanged(currentParent,
                    "ConsolidationUnit " + getOwner().getNameAsString() + 
                            " wurde in Originalstruktur new erzeugt/verschoben" +
                            " nach Konsolidierungskreis " + (currentParent != null ? currentParent.getNameAsString(): null));
        }
    }

    /**
     * Narrows the owner to the unit type so that setParent can pass it to findConsolidationArea
     * and read its name.
     */
    @Override
    protected PersistentConsolidationUnit getOwner() {
        return (PersistentConsolidationUnit) super.getOwner();
    }

    /**
     * The constructors taking a log or instance constructor element pass it unchanged to the
     * superclass.
     */
    public PersistentConsolidationUnitChildParentSupport(LogConstructorElement constructorElement) 
    {
        super(constructorElement);
    }

    public PersistentConsolidationUnitChildParentSupport(InstanceConstructorElement constructorElement) 
    {
        super(constructorElement);
    }
}
