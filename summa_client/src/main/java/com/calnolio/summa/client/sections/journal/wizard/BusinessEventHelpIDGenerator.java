/*
 * Supplies a help ID that depends on the kind of business entity in the creation context. The
 * choice is made anew on every call, so it follows the entity the context currently reports.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import org.jetbrains.annotations.Nullable;

/**
 * Implements a simple HelpIDHolder by using the proper help ID depending on the business entity.
 * 
 */
public class BusinessEventHelpIDGenerator implements HelpIDHolder {

    private final BusinessEventCreationContext context;
    private final HelpID accountingAreaHelpID;
    private final HelpID consolidationHelpID;

    BusinessEventHelpIDGenerator(final BusinessEventCreationContext context, final HelpID accountingAreaHelpID,
            final HelpID consolidationHelpID) {
        this.context = context;
        this.accountingAreaHelpID = accountingAreaHelpID;
        this.consolidationHelpID = consolidationHelpID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public HelpID getHelpID() {
        // Consolidation areas are tested first, so an entity matching both types would get the
        // consolidation help ID.
        if ((Object) context.getBusinessEntity() instanceof ConsolidationAreaTreeDataNode) {
            return consolidationHelpID;
        } else if (context.getBusinessEntity() instanceof AccountingAreaTreeDataNode) {
            return accountingAreaHelpID;
        }
        // Any other kind of business entity, including a null one, yields no help ID.
        return null;
    }
}
