/*
 * Builds the organisation-element hierarchy as a filtered JSON tree for the report context.
 * getReportingUnitTree takes the root from the current SummaRoot's organisation-element facade and
 * passes it to toFilteredTree together with OrganisationElementDataModelFilter.showTreeElement.
 * Each node that is written gets a style from ReportingUnitKind.kindOf, which looks up the
 * element's runtime class name in the static kindByClassName map that createKindMap builds.
 * Elements that the filter rejects get no node, but their descendants are still walked and
 * attached to the nearest kept ancestor.
 */
package com.calnolio.summa.servlet.rest.dimension;

import com.calnolio.identifiable.database.model.Identifiable;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.calnolio.sarah.servlet.rest.webclient.security.WebClientSession;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementDataModelFilter;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;

import static com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData.*;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Path("reportingunit")
public class ReportingUnitRestResource {
    private static final String idKey = "id";
    private static final String parentIdKey = "parentId";
    private static final String nameKey = "name";
    private static final String styleKey = "style";
    private static final String selectableKey = "isSelectable";

    /**
     * The client receives these as name() style values, and every kind except folder is marked
     * selectable.
     */
    private enum ReportingUnitKind {
        folder,
        organizationGroup,
        organizationSubtotal,
        reportingEntityReference,
        consolidationReportingEntityReference,
        costCenterReference,
        defaultCostCenterReference,
        costCenterGroupReference,
        consolidationScopeReference,
        consolidationUnitReference,
        defaultConsolidationUnitReference,
        consolidationUnitCancellationReference,
        consolidationUnitGroupReference,
        residualValue,
        restrictedOrganizationGroup,
	    ;

	    /**
	     * The lookup uses the exact runtime class name, so an unregistered class makes
	     * requireNonNull throw with that class name. For reference elements, the function that is
	     * found picks the kind by inspecting the element's target.
	     */
	    @NotNull
	    static ReportingUnitKind kindOf(@NotNull OrganisationElement element) {
		    String className = element.getClass().getName();
		    return Objects.requireNonNull(kindByClassName.get(className), "No mapping found for class " + className).apply(element);
	    }
    }

	/**
	 * The map is built once when the class initialises, and nothing in this class writes to it
	 * afterwards.
	 */
	private static final Map<@NotNull String, Function<@NotNull OrganisationElement, @NotNull ReportingUnitKind>> kindByClassName = createKindMap();
    @Context
    WebClientSession session;

	@GET
    @Path("tree/{context}")
    @NotNull
	public Response getReportingUnitTree(@PathParam("context") DimensionTreeContext context) {
		return this.session.withSarahReadAccess(() -> {
			if (context == DimensionTreeContext.report) {
				Predicate<OrganisationElement> filter = new OrganisationElementDataModelFilter()::showTreeElement;
				var root = (OrganisationElement) SummaRoot.current().getOrganisationElementFacade().getRoot();
				// Passing null as parentChildArray marks the root, which always gets a node even
				// if the filter rejects it, so the result here is not null.
				var rootNode = toFilteredTree(new ObjectMapper(), root, null, filter);
				assert rootNode != null : "The root node must not be null";

				return rootNode;
			} else {
				throw new IllegalArgumentException();
            }
        });
    }

	@NotNull
	private static Map<@NotNull String, Function<@NotNull OrganisationElement, @NotNull ReportingUnitKind>> createKindMap() {
		// The keys are delegate class names from OrganisationElementMetaData, which kindOf
		// compares against getClass().getName(). Three different group classes all map to
		// restrictedOrganizationGroup.
		var kindByClassName = new HashMap<@NotNull String, Function<@NotNull OrganisationElement, @NotNull ReportingUnitKind>>();
		kindByClassName.put(ORGANISATION_FOLDER.getDelegateClassName(), x -> ReportingUnitKind.folder);
		kindByClassName.put(ORGANISATION_GROUP.getDelegateClassName(), x -> ReportingUnitKind.organizationGroup);
		kindByClassName.put(ORGANISATION_SUB_TOTAL.getDelegateClassName(), x -> ReportingUnitKind.organizationSubtotal);
		kindByClassName.put(ACCOUNTING_AREA_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.reportingEntityReference);
		kindByClassName.put(CONSOLIDATION_ACCOUNTING_AREA_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.consolidationReportingEntityReference);
		kindByClassName.put(BUSINESS_UNIT_GROUP_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.costCenterGroupReference);
		kindByClassName.put(CONSOLIDATION_AREA_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.consolidationScopeReference);
		kindByClassName.put(CONSOLIDATION_UNIT_STORNO_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.consolidationUnitCancellationReference);
		kindByClassName.put(CONSOLIDATION_UNIT_GROUP_REFERENCE.getDelegateClassName(), x -> ReportingUnitKind.consolidationUnitGroupReference);
		kindByClassName.put(RESIDUAL_VALUE.getDelegateClassName(), x -> ReportingUnitKind.residualValue);
		kindByClassName.put(CONSOLIDATION_UNIT_GROUP_INDIVIDUAL.getDelegateClassName(), x -> ReportingUnitKind.restrictedOrganizationGroup);
		kindByClassName.put(BUSINESS_UNIT_GROUP_INDIVIDUAL.getDelegateClassName(), x -> ReportingUnitKind.restrictedOrganizationGroup);
		kindByClassName.put(CONSOLIDATION_UNIT_GROUP_AUTO.getDelegateClassName(), x -> ReportingUnitKind.restrictedOrganizationGroup);

        // A reference whose target equals the default profit center of its consolidation area
        // becomes defaultConsolidationUnitReference, and any other target becomes
        // consolidationUnitReference.
        kindByClassName.put(CONSOLIDATION_UNIT_REFERENCE.getDelegateClassName(), x -> {
            assert x instanceof PersistentConsolidationUnitReference;
            var targetUnit = ((PersistentConsolidationUnitReference) x).getTarget();
            if (targetUnit.getConsolidationArea().getDefaultProfitCenter().equals(targetUnit)) {
                return ReportingUnitKind.defaultConsolidationUnitReference;
            }
            return ReportingUnitKind.consolidationUnitReference;
        });
		// This is the same test for business units, using the target's financial area. A match
		// gives defaultCostCenterReference, otherwise the kind is costCenterReference.
		kindByClassName.put(BUSINESS_UNIT_REFERENCE.getDelegateClassName(), x -> {
            assert x instanceof PersistentBusinessUnitReference;
            var targetUnit = ((PersistentBusinessUnitReference) x).getTarget();
            if (targetUnit.getFinancialArea().getDefaultProfitCenter().equals(targetUnit)) {
                return ReportingUnitKind.defaultCostCenterReference;
            }
            return ReportingUnitKind.costCenterReference;
        });

        return kindByClassName;
	}

	@Nullable
	private ObjectNode toFilteredTree(@NotNull ObjectMapper mapper, @NotNull OrganisationElement element, @Nullable ArrayNode parentChildArray, @NotNull Predicate<OrganisationElement> nodeFilter) {
		ObjectNode elementNode = null;
		ArrayNode childArray;
		// An element gets its own node when the filter accepts it or when it is the root, which is
		// recognised by its null parent array.
		if (nodeFilter.test(element) || parentChildArray == null) {
			elementNode = mapper.createObjectNode();
			ReportingUnitKind kind = ReportingUnitKind.kindOf(element);
			elementNode.put(idKey, String.valueOf(element.getObjectID()));

			var parent = element.getParent();
			if (parent != null) {
				// The parent is cast to Identifiable to read its ID, and the root has no parent,
				// so it has no parentId.
				elementNode.put(parentIdKey, String.valueOf(((Identifiable) parent).getObjectID()));
			}

			elementNode.put(nameKey, WebReportUtil.getName(element));
			elementNode.put(styleKey, kind.name());
			elementNode.put(selectableKey, kind != ReportingUnitKind.folder);

			childArray = mapper.createArrayNode();
			// The array is attached before the children are filled, so entries added later still
			// appear inside this node.
			elementNode.set("children", childArray);
		} else {
			//skip this filtered item
			childArray = parentChildArray;
		}

		// Children are visited in getSortableChildren order. A kept child's node is added here,
		// while a rejected child returns null after adding its kept descendants straight into
		// childArray, so the output keeps traversal order.
		element.getChildParentSupport().getSortableChildren().forEach(child -> {
			var childNode = toFilteredTree(mapper, child, childArray, nodeFilter);
			if (childNode != null) {
				childArray.add(childNode);
			}
		});

		return elementNode;
	}
}
