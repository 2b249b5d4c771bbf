/*
 * Describes a reference to a quote-dependent target inside an area tree: it has a name, quote
 * support, property support, and a non-null target. It can also switch to individual properties.
 * The default target hooks let implementers react when the target gains, moves or loses a child.
 * Booking-entry state and write access are derived from the target.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial;

import com.calnolio.identifiable.database.model.util.DescriptionSupportHolder;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.BookingEntryInformationQuicklyProvidable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.referencesupport.Reference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.ReferencePropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationReferenceRQLCapable;

import java.util.Set;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public interface OrganisationElementReference<T_AREA extends ConsolidatableElement<T_AREA>, T_TARGET extends QuoteDependentReferenceTarget>
        extends ElementUser, Reference<T_AREA>, OrganisationElement, OrganisationElementValueProvider,
        OrganisationReferenceRQLCapable, DescriptionSupportHolder, BookingEntryInformationQuicklyProvidable {

    void setName(NameData name);

    @NotNull
    QuoteSupport getQuoteSupport();

    @NotNull
    T_TARGET getTarget();

    void setReferencePropertySupport(@NotNull ReferencePropertySupport referencePropertySupport);

    boolean useIndividualProperties();

    void setUseIndividualProperties();

    /**
     * The six target hooks do nothing by default, so a reference that ignores changes under its
     * target needs no code.
     */
    default void targetChildAdd(T_AREA organisationElement) {
    }

    default void targetChildMoved(T_AREA organisationElement, T_AREA newParent, Set<OptionalStructureChangeHint> hints) {
    }

    default void targetChildRemoved(T_AREA organisationElement, Set<OptionalStructureChangeHint> hints) {
    }

    default void targetChildAddedAt(T_AREA organisationElement) {
    }

    default void targetChildMovedAt(T_AREA organisationElement) {
    }

    default void targetChildRemovedAt(T_AREA organisationElement) {
    }

    /**
     * Always true here, since every implementer is a reference.
     */
    default boolean hasReference() {
        return true;
    }

    @Override
    default boolean hasNoBookingEntry() {
        // Returns true only when full caching is off, the target implements
        // BookingEntryInformationQuicklyProvidable, and the target reports no booking entry. With
        // caching on, or with any other kind of target, the result is false.
        return !isFullValueCachingActivated() && getTarget() instanceof BookingEntryInformationQuicklyProvidable
                && ((BookingEntryInformationQuicklyProvidable)getTarget()).hasNoBookingEntry();
    }

    /**
     * check permissions of the target element
     */
    @Override
    default boolean objectAllowsWriteAccess() {
        // Write access is granted if the reference's own Reference check allows it. Otherwise it
        // is granted when the target allows it, and the target is consulted only in that case.
        return Reference.super.objectAllowsWriteAccess() || getTarget().objectAllowsWriteAccess();
    }

}
