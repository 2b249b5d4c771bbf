/*
 * Moves a reference's property settings between an OrganisationElementReference and a string-keyed
 * map used by a panel. fillPanelData and fillPanelDataForNonReferences write the map.
 * applyPanelData reads userDefinedProperties, symbol and rowFormatID back from it. It then either
 * keeps an editable CustomPropertySupport or installs a support built by a function the caller
 * supplies. The default function delegates to the reference's target and also copies the target's
 * name onto the reference.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public final class PropertySupportHelper {

    /**
     * Besides returning a support that delegates to the target, it forces the reference's name to
     * the target's name data. The cast requires the reference to be a DefaultIdentifiable.
     */
    public static Function<OrganisationElementReference, ReferencePropertySupport> defaultCreateNotIndividualPropertySupportFunction = (
            i) -> {
        DelegatingPropertySupport support = new DelegatingPropertySupport(i.getTarget());
        ((DefaultIdentifiable) i).forceName(i.getTarget().getNameData());
        return support;
    };

    private PropertySupportHelper() {
        throw new UnsupportedOperationException("snh");
    }

    public static void fillPanelData(@NotNull Map<String, Object> map,
            @NotNull OrganisationElementReference reference) {
        map.put("userDefinedProperties", reference.useIndividualProperties());
        map.put("userDefinedPropertiesAvailable", true);
        map.put("financialArea", createView(reference.getTarget().getFinancialArea()));
        map.put("target", createView(reference.getTarget()));
        // Breakdown is offered for elements the organisation element facade reports as direct, and
        // for any FinancialAreaReference.
        map.put("breakdown_available", SummaRoot.current().getOrganisationElementFacade()
                .isDirectElement(reference) || (reference instanceof FinancialAreaReference));
    }

    /**
     * Writes the same keys as fillPanelData except financialArea, which is left out rather than
     * set to null.
     */
    public static void fillPanelDataForNonReferences(@NotNull Map<String, Object> map) {
        map.put("userDefinedProperties", false);
        map.put("userDefinedPropertiesAvailable", false);
        map.put("target", null);
        map.put("breakdown_available", false);
    }

    public static void applyPanelData(
            @NotNull Map<String, Object> map,
            @NotNull OrganisationElementReference reference,
            @NotNull Function<OrganisationElementReference, ReferencePropertySupport> createNotIndividualPropertySupportFunction) {
        // The map must hold a Boolean under userDefinedProperties, because it is unboxed here.
        // symbol and rowFormatID are read only when this value is true.
        boolean useIndividualProperties = ((boolean) map.get("userDefinedProperties"));
        // A new CustomPropertySupport is installed only when a reference switches from shared to
        // individual properties. A reference that already uses individual properties keeps its
        // existing support.
        if (useIndividualProperties && !reference.useIndividualProperties()) {
            reference.setReferencePropertySupport(new CustomPropertySupport((Symbol) map
                    .get("symbol"), ((int) map.get("rowFormatID"))));
        }
        // Example: turning individual properties on with rowFormatID 3 first creates a custom
        // support holding 3, then sets 3 again through the reference. A reference that was already
        // individual gets only these two setter calls.
        if (useIndividualProperties) {
            reference.setRowFormatID((int) map.get("rowFormatID"));
            reference.setSymbol((Symbol) map.get("symbol"));
        } else {
            // Turning individual properties off replaces the support through the supplied function
            // every time, even when the reference was already shared. It then passes an empty map
            // to updateAttributeValues for the reference's object ID.
            reference
                    .setReferencePropertySupport(createNotIndividualPropertySupportFunction
                            .apply(reference));
            ModelRoot.current().getAttributeValueModel()
                    .updateAttributeValues(reference.getObjectID(), Collections.emptyMap());
        }
    }

    /**
     * Packs object ID, name data, class name and path into the view, then adds the target's own
     * symbol and row format.
     */
    @NotNull
    private static IdentifiableView createView(QuoteDependentReferenceTarget target) {
        // The delegate class is the fully qualified name, which the reference panels compare.
        IdentifiableView view = new IdentifiableView(target.getObjectID(), target.getNameData(),
                target.getClass().getName(), target.getPath());
        view.setSymbol(target.getSymbol());
        view.setRowFormatID(target.getRowFormatID());
        return view;
    }

}
