/*
 * Turns organisation element data from the database model into API references. A tree node names
 * its kind only by delegate class name, so a static map resolves that name to metadata. The map is
 * filled once at class load from every OrganisationElementMetaData value. A model element supplies
 * its metadata directly instead. Either way createRef maps the metadata kind to the matching typed
 * Ref for the object id. The convertNode overloads then wrap that Ref, with a display name, icon
 * source and row format id, into a NamedRef.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.organizationelement;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.fi_api.common.FolderRef;
import com.calnolio.fi_api.common.NamedRef;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.organizationelement.ConsolidationUnitCancellationReferenceRef;
import com.calnolio.fi_api.organizationelement.OrganizationGroupRef;
import com.calnolio.fi_api.organizationelement.OrganizationSubTotalRef;
import com.calnolio.fi_api.organizationelement.ResidualValueRef;
import com.calnolio.fi_api.organizationelement.RestrictedOrganizationGroupRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.ConsolidationReportingEntityReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterGroupReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.CostCenterReferenceRef;
import com.calnolio.fi_api.organizationelement.accounting_unit.ReportingEntityReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationScopeReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitGroupReferenceRef;
import com.calnolio.fi_api.organizationelement.group.ConsolidationUnitReferenceRef;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.shared._internal.DocumentSugar;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public final class OrganizationElementConverter {

    /**
     * Keyed by the hashCode of each metadata value's delegate class name, not the name itself;
     * metadataForClassName hashes the incoming name the same way.
     */
    private static final @NotNull Map<Integer, OrganisationElementMetaData> metadataByHash = new HashMap<>();

    static {
        // Runs once when the class loads, so the map is complete before any convert call. If two
        // values had equally hashing names, the later one in values() order would replace the
        // earlier.
        for (OrganisationElementMetaData metaData : OrganisationElementMetaData.values()) {
            metadataByHash.put(metaData.getDelegateClassName().hashCode(), metaData);
        }
    }

    /**
     * Always throws, so even reflective construction fails; every member is static.
     */
    private OrganizationElementConverter() {
        throw new ShouldNeverHappenException("snh");
    }

    /**
     * The node gives only its delegate class name, so its kind comes from the hash map. An unknown
     * name throws IllegalArgumentException before any NamedRef is built.
     */
    public static @NotNull NamedRef convertNode(@NotNull OrganisationElementTreeDataNode node) {
        OrganisationElementMetaData meta = metadataForClassName(node.getDelegateClass());
        return NamedRef.of(createRef(node.getObjectID(), meta),
                DisplayDataFormatContextManager.toDisplayString(node.getNameData()),
                DocumentSugar.createIconSource(node.getSymbol()),
                node.getRowFormatID());
    }

    /**
     * Builds the same NamedRef shape as the tree node overload, but the Ref comes from the
     * element's own metadata.
     */
    public static @NotNull NamedRef convertNode(@NotNull OrganisationElement node) {
        return NamedRef.of(createOrganizationElementRef(node),
                DisplayDataFormatContextManager.toDisplayString(node.getNameData()),
                DocumentSugar.createIconSource(node.getSymbol()),
                node.getRowFormatID());
    }

    public static @NotNull Ref createOrganizationElementRef(@NotNull OrganisationElement element) {
        // The cast assumes the element's metadata is an OrganisationElementMetaData value.
        return createRef(element.getObjectID(), (OrganisationElementMetaData) element.getMetaData());
    }

    private static @NotNull OrganisationElementMetaData metadataForClassName(@NotNull String delegateClassName) {
        final OrganisationElementMetaData metaData =
                metadataByHash.get(delegateClassName.hashCode());
        // A missing entry is reported as IllegalArgumentException rather than returned as null.
        if (metaData == null) {
            throw new IllegalArgumentException("snh: unsupported class " + delegateClassName);
        }
        return metaData;
    }

    /**
     * Maps each supported metadata kind to its Ref type carrying the same object id; for example,
     * CONSOLIDATION_UNIT_REFERENCE with id 7 yields ConsolidationUnitReferenceRef.of(7).
     */
    private static @NotNull Ref createRef(long objectID, @NotNull OrganisationElementMetaData metaData) {
        switch (metaData) {
            case ORGANISATION_FOLDER:
                return FolderRef.of(objectID);
            case CONSOLIDATION_AREA_REFERENCE:
                return ConsolidationScopeReferenceRef.of(objectID);
            case CONSOLIDATION_UNIT_STORNO_REFERENCE:
                return ConsolidationUnitCancellationReferenceRef.of(objectID);
            case CONSOLIDATION_UNIT_REFERENCE:
                return ConsolidationUnitReferenceRef.of(objectID);
            // CONSOLIDATION_UNIT_GROUP_AUTO and CONSOLIDATION_UNIT_GROUP_INDIVIDUAL share
            // RestrictedOrganizationGroupRef, as does BUSINESS_UNIT_GROUP_INDIVIDUAL below.
            case CONSOLIDATION_UNIT_GROUP_AUTO:
            case CONSOLIDATION_UNIT_GROUP_INDIVIDUAL:
                return RestrictedOrganizationGroupRef.of(objectID);
            case CONSOLIDATION_UNIT_GROUP_REFERENCE:
                return ConsolidationUnitGroupReferenceRef.of(objectID);
            case CONSOLIDATION_ACCOUNTING_AREA_REFERENCE:
                return ConsolidationReportingEntityReferenceRef.of(objectID);
            case ACCOUNTING_AREA_REFERENCE:
                return ReportingEntityReferenceRef.of(objectID);
            case BUSINESS_UNIT_REFERENCE:
                return CostCenterReferenceRef.of(objectID);
            case BUSINESS_UNIT_GROUP_INDIVIDUAL:
                return RestrictedOrganizationGroupRef.of(objectID);
            case BUSINESS_UNIT_GROUP_REFERENCE:
                return CostCenterGroupReferenceRef.of(objectID);
            case RESIDUAL_VALUE:
                return ResidualValueRef.of(objectID);
            case ORGANISATION_SUB_TOTAL:
                return OrganizationSubTotalRef.of(objectID);
            case ORGANISATION_GROUP:
                return OrganizationGroupRef.of(objectID);
            // Any metadata value without a case here fails with ShouldNeverHappenException.
            default:
                throw new ShouldNeverHappenException("snh: unknown metadata " + metaData);
        }
    }

}
