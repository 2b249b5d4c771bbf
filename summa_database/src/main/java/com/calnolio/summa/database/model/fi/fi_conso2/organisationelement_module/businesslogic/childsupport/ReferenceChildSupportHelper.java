/*
 * Builds the ReferenceChildSupport that decides how a reference's children are structured, either
 * from stored XML or from a PresentationType chosen at runtime, and moves its settings to and from
 * a panel map. The XML path has two branches: legacy XML, read from className or persistentName,
 * and a switch on the presentation type. The runtime path makes a fresh support bound to an
 * OrganisationElementReference. restructureReferenceChildSupport lets a new support take over from
 * an old one and kills what it did not take. fillPanelData and applyPanelData share the map keys
 * referenceStructure and the three creation-target keys.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport;

import com.calnolio.identifiable.server.model.XMLClassNameConverter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.PresentationTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Map;

import ln.base_reflection.ReflectionUtil;
import ln.base_util.StringUtil;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReferenceChildSupportHelper {
    /**
     * Throws, so the class cannot be instantiated even through reflection; all members are static.
     */
    private ReferenceChildSupportHelper() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * A null presentationType marks legacy XML, which is read from the element's own attributes.
     * Any other type selects the support class directly, and that class reads the element itself.
     */
    public static <T extends ConsolidatableElement<T>> ReferenceChildSupport<T> createFromXMLElement(final LNElement lnElement, final PresentationType presentationType) {
        if (presentationType == null) {
            return ReferenceChildSupportHelper.createLegacyChildSupport(lnElement);
        }
        return ReferenceChildSupportHelper.createChildSupportForType(presentationType, lnElement);
    }

    private static <T extends ConsolidatableElement<T>> ReferenceChildSupport<T> createLegacyChildSupport(final LNElement lnElement) {
        // A non-empty className wins over persistentName. The class is created reflectively with
        // the element as its only constructor argument, after XMLClassNameConverter has had the
        // chance to rewrite the stored name.
        final String string = XMLUtil.getString(lnElement, "className");
        if (StringUtil.isEmpty(string)) {
            // Without a class name, persistentName must be none, primary or individual; any other
            // value throws IllegalStateException.
            final String string2 = XMLUtil.getString(lnElement, "persistentName");
            if ("none".equals(string2)) {
                return new NoStructureChildSupport();
            }
            if ("primary".equals(string2)) {
                return new CopyStructureChildSupport<T>(lnElement);
            }
            if ("individual".equals(string2)) {
                return new CustomStructureChildSupport<T>(lnElement);
            }
            throw new IllegalStateException("snh: unhandled legacystate");
        }
        else {
            // The named class must accept the element as its single constructor argument and
            // implement ReferenceChildSupport; the generic cast itself is unchecked.
            return (ReferenceChildSupport<T>)ReflectionUtil.newInstanceForClassName(XMLClassNameConverter.convertIfConvertable(string), new Object[]{lnElement});
        }
    }

    /**
     * Always returns a newly built support bound to organisationElementReference, never the one
     * passed in. If the passed-in support is a custom or custom separated one, its creation
     * targets are first pointed at that same reference. A null presentationType throws
     * NullPointerException at the switch, and an unlisted type throws IllegalArgumentException.
     */
    public static <T extends ConsolidatableElement<T>> ReferenceChildSupport<T> createReferenceChildSupportByNewPresentationType(final PresentationType presentationType, final OrganisationElementReference organisationElementReference, @Nullable final ReferenceChildSupport<T> referenceChildSupport) {
        if (referenceChildSupport instanceof CustomStructureChildSupport) {
            ((CustomStructureChildSupport)referenceChildSupport).setCreationTarget(organisationElementReference);
        }
        // The separated variant keeps two targets, one for individual financial statements and one
        // for consolidation bookings, and both receive the same reference here.
        if (referenceChildSupport instanceof CustomSeparatedStructureChildSupport) {
            ((CustomSeparatedStructureChildSupport)referenceChildSupport).setIndividualFinancialStatementCreationTarget(organisationElementReference);
            ((CustomSeparatedStructureChildSupport)referenceChildSupport).setConsolidationBookingCreationTarget(organisationElementReference);
        }
        // Primary hierarchies copy the structure and individual ones build a custom structure.
        // Only the separated valuation-level types have classes of their own; the accounting-area,
        // combined and unit-group variants of each kind share one class.
        switch (presentationType) {
            case NONE: {
                return new NoStructureChildSupport();
            }
            case ACCOUNTING_AREA_PRIMARY_HIERARCHY:
            case CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY:
            case CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY: {
                return new CopyStructureChildSupport<T>(organisationElementReference);
            }
            case ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY:
            case CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY:
            case CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY: {
                return new CustomStructureChildSupport<T>(organisationElementReference);
            }
            case CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY: {
                return new CopySeparatedStructureChildSupport<T>(organisationElementReference);
            }
            case CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY: {
                return new CustomSeparatedStructureChildSupport<T>(organisationElementReference);
            }
            default: {
                throw new IllegalArgumentException("presentation type not supported: " + presentationType.toString());
            }
        }
    }

    /**
     * Maps presentation types to the same classes as
     * createReferenceChildSupportByNewPresentationType, but each support restores its state from
     * the XML element instead of starting from a reference. Keep both switches matching so that a
     * given type yields the same class on either path.
     */
    private static <T extends ConsolidatableElement<T>> ReferenceChildSupport<T> createChildSupportForType(final PresentationType presentationType, final LNElement lnElement) {
        switch (presentationType) {
            case NONE: {
                return new NoStructureChildSupport();
            }
            case ACCOUNTING_AREA_PRIMARY_HIERARCHY:
            case CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY:
            case CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY: {
                return new CopyStructureChildSupport<T>(lnElement);
            }
            case ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY:
            case CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY:
            case CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY: {
                return new CustomStructureChildSupport<T>(lnElement);
            }
            case CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_PRIMARY_HIERARCHY: {
                return new CopySeparatedStructureChildSupport<T>(lnElement);
            }
            case CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY: {
                return new CustomSeparatedStructureChildSupport<T>(lnElement);
            }
            default: {
                throw new IllegalArgumentException("presentation type not supported: " + presentationType.toString());
            }
        }
    }

    /**
     * The second argument is the new support and the first is the previous one. The new support
     * takes what it can reuse from the old one and returns the leftovers in a ReorganisationArk.
     * Those leftovers, which are unit references, residual values and area references, are then
     * killed.
     */
    public static <T extends ConsolidatableElement<T>> void restructureReferenceChildSupport(final ReferenceChildSupport<T> referenceChildSupport, final ReferenceChildSupport<T> referenceChildSupport2) {
        final ReorganisationArk fillFromPreviousReferenceChildSupport = referenceChildSupport2.fillFromPreviousReferenceChildSupport(referenceChildSupport);
        if (!fillFromPreviousReferenceChildSupport.isEmpty()) {
            fillFromPreviousReferenceChildSupport.killAll();
        }
    }

    /**
     * Resets the three creation-target keys to null before filling them, so a reused map keeps no
     * view from an earlier type. For example, ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY sets
     * referenceStructure and defaultReferenceCreationTarget only. The separated individual type
     * sets both separated targets and leaves the default at null. NONE and the primary types leave
     * all three at null.
     */
    public static void fillPanelData(@NotNull final Map<String, Object> map, @Nullable final ReferenceChildSupport referenceChildSupport, @NotNull final PresentationType presentationType) {
        map.put("defaultReferenceCreationTarget", null);
        map.put("individualFinancialStatementReferenceCreationTarget", null);
        map.put("consolidationBookingReferenceCreationTarget", null);
        map.put("referenceStructure", presentationType);
        // Precondition: for this type the support must be a CustomSeparatedStructureChildSupport
        // with both targets set, otherwise the cast or createIdentifiableView throws.
        if (presentationType == PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_SEPARATED_INDIVIDUAL_HIERARCHY) {
            map.put("individualFinancialStatementReferenceCreationTarget", ((CustomSeparatedStructureChildSupport)referenceChildSupport).getIndividualFinancialStatementCreationTarget().createIdentifiableView());
            map.put("consolidationBookingReferenceCreationTarget", ((CustomSeparatedStructureChildSupport)referenceChildSupport).getConsolidationBookingCreationTarget().createIdentifiableView());
        }
        // Only the three individual, non-separated types go on to the default target. Their
        // support must be a CustomStructureChildSupport that has a creation target.
        if (presentationType != PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY && presentationType != PresentationType.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY && presentationType != PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY) {
            return;
        }
        map.put("defaultReferenceCreationTarget", ((CustomStructureChildSupport)referenceChildSupport).getCreationTarget().createIdentifiableView());
    }

    /**
     * Writes panel edits back only for a direct element or a FinancialAreaReference that is also a
     * PresentationTypeHolder; anything else is left unchanged. Map values must be a
     * PresentationType or OrganisationElement, or null, for the casts below.
     */
    public static void applyPanelData(final Map<String, Object> map, final OrganisationElementReference organisationElementReference, final ReferenceChildSupport referenceChildSupport) {
        if (RetrogradeServerUtil.isDirectElement(organisationElementReference) || organisationElementReference instanceof FinancialAreaReference) {
            if (organisationElementReference instanceof PresentationTypeHolder) {
                final PresentationTypeHolder presentationTypeHolder = (PresentationTypeHolder)organisationElementReference;
                // If there is no support yet, or the chosen structure differs from the stored one,
                // only the type is stored and the map's creation targets are ignored. Targets take
                // effect only when the type is unchanged and a support exists. The map value is
                // compared by identity.
                if (referenceChildSupport == null || presentationTypeHolder.getPresentationType() != map.get("referenceStructure")) {
                    presentationTypeHolder.setPresentationType((PresentationType) map.get("referenceStructure"));
                    return;
                }
                // A custom support takes the default target and a separated one takes the two
                // separate targets; any other support needs nothing more.
                if (referenceChildSupport instanceof CustomStructureChildSupport) {
                    ((CustomStructureChildSupport)referenceChildSupport).setCreationTarget((OrganisationElement) map.get("defaultReferenceCreationTarget"));
                    return;
                }
                if (referenceChildSupport instanceof CustomSeparatedStructureChildSupport) {
                    ((CustomSeparatedStructureChildSupport)referenceChildSupport).setConsolidationBookingCreationTarget((OrganisationElement) map.get("consolidationBookingReferenceCreationTarget"));
                    ((CustomSeparatedStructureChildSupport)referenceChildSupport).setIndividualFinancialStatementCreationTarget((OrganisationElement) map.get("individualFinancialStatementReferenceCreationTarget"));
                }
            }
        }
    }
}
