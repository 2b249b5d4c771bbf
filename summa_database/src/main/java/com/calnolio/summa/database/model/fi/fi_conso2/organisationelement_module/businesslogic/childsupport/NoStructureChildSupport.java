/*
 * A child support that keeps no structure below its reference. Every target-tree callback, sort,
 * clone and kill does nothing, and copies are fresh instances. Its only real work is taking over
 * from a previous support: it archives that support's elements, kills them all, and schedules a
 * client event for the previous owner. XML output is an empty element with the given name, and the
 * XML constructor ignores its input.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.clientnotification.OrganisationElementStructureNotifyClientScheduler;

import java.util.List;
import java.util.Set;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reference Child Support implementation that does nothing.
 */
public class NoStructureChildSupport extends DefaultPersistentObject implements ReferenceChildSupport, DefaultObjectGraphMember
{
    private static int instanceCount  = 0;


    public NoStructureChildSupport()
    {}


    /**
     * Ignores the element because getLNElement writes no attributes or content.
     */
    public NoStructureChildSupport(LNElement element)
    {}


    @Override
    public void revalidateResidualStructure(@NotNull final String snapShotExplanation)
    {
        // no residuals
    }


    @Override
    public void targetChildAdded(@NotNull ConsolidatableElement child)
    {
        // nothing to do here
    }


    @Override
    public void targetChildRemoved(final ConsolidatableElement child, final Set hints)
    {
        // nothing to do here
    }


    @Override
    public void targetChildMoved(@NotNull ConsolidatableElement child, @NotNull ConsolidatableElement newParent,
                                 @NotNull final Set hints)
    {
        // nothing to do here
    }


    @Override
    public void targetChildAddedAt(@NotNull ConsolidatableElement child)
    {
        // nothing to do here
    }


    @Override
    public void targetChildRemovedAt(@NotNull ConsolidatableElement child)
    {
        // nothing to do here
    }


    @Override
    public void targetChildMovedAt(@NotNull ConsolidatableElement element)
    {
        // nothing to do here
    }


    @Override
    @NotNull
    public ReferenceChildSupport createCopy(@NotNull OrganisationElementReference owner)
    {
        // Ignores the owner. The support holds no state, so a fresh instance is an equal copy.
        return new NoStructureChildSupport();
    }


    @Override
    public void handleSort(@NotNull List children)
    {
        // nothing to sort
    }


    @Override
    public void cloneChildren(@NotNull OrganisationElementReference sourceRoot, @NotNull ReferenceChildSupport sourceChildSupport)
    {
        // nothing to clone
    }


    @Override
    @NotNull
    public ReorganisationArk generateReorganisationArkAndKillOtherElements()
    {
        // Returns an empty ark because there are never any elements to archive.
        return new ReorganisationArk();
    }


    @Override
    @NotNull
    public ReorganisationArk fillFromPreviousReferenceChildSupport(@Nullable ReferenceChildSupport previousChildSupport)
    {
        // A null previous support yields an empty ark. Otherwise the previous support's elements
        // are archived and then all killed, so nothing is reused under this support.
        if (previousChildSupport != null)
        {
            final ReorganisationArk previousArk =  previousChildSupport.generateReorganisationArkAndKillOtherElements();
            previousArk.killAll();
            OrganisationElementStructureNotifyClientScheduler.getInstance().scheduleFireEvent(
                ((AbstractReferenceChildSupport)previousChildSupport).getOwner());
            // Returns the ark after killAll, so callers get the archived set, not reusable
            // references.
            return previousArk;
        }
        return new ReorganisationArk();
    }


    @Override
    public void kill(@NotNull final Set hints)
    {
        // nothing to do
    }


    @NotNull
    @Override
    public LNElement getLNElement(@NotNull String name)
    {
        // Writes no content or attributes.
        return new LNElement(name);
    }


    public NoStructureChildSupport(LogConstructorElement element)
    {
        super(element);
    }

    public NoStructureChildSupport(InstanceConstructorElement element)
    {
        super(element);
    }

}
