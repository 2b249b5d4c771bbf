/*
 * Configs for organisation element selection fields. Each config fixes three things: the
 * organisation element data model to read (filtered or unfiltered, fetched from DimensionAccess),
 * the validator that decides which tree nodes may be chosen, and whether an empty selection is
 * accepted. The constants are ready-made Config instances, each built from one
 * OrganisationElementSelectionFieldConfigType. createBySelectedFICategories builds a
 * COMPOSITE_TYPE config whose validator combines the validators of several categories.
 * checkSelection handles null first and then delegates either to the composite validator or to the
 * type, which itself serves as the validator.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement;

import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.COMPOSITE_TYPE;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_CONSO2_REFERENCES;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_CONSOLIDATION_AREA_CONSOLIDATION_UNIT_GROUP_AND_INDIVIDUAL;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_CONSOLIDATION_GROUP;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_FOLDER;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_REFERENCES;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.HIERARCHY_TYPE_REFERENCES_AND_CONSOLIDATION_GROUP;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_ALL_BUT_FOLDER;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_AREA_OR_UNIT_REF;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_BUSINESS_UNIT;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_CONSOLIDATION_UNIT;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_CONSOLIDATION_UNIT_FOR_LNTD;
import static com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType.TYPE_LEGAL_ENTITY_OR_BUSINESS_UNIT_REF;
import static calnolio.api.dashboard.fidataaccess.FICategoryElement.ConsolidationGroup;
import static calnolio.api.dashboard.fidataaccess.FICategoryElement.Folder;
import static calnolio.api.dashboard.fidataaccess.FICategoryElement.ReferencesInConso2;
import static calnolio.api.dashboard.fidataaccess.FICategoryElement.ReferencesInConsolidation;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.CompositeTreeDataNodeSelectionValidator;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.datamodel.OrganisationElementSelectionFieldConfigType;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;

import java.util.List;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.FICategoryElement;

/**
 * Config for a {@link OrganisationElementSelectionField}.
 *
 * @see OrganisationElementSelectionFieldConfigType
 */
@SuppressWarnings("WeakerAccess,RedundantSuppression")
public interface OrganisationElementSelectionFieldConfig {

    /**
     * Shared instances: each one passes its type, its null rule and either the unfiltered or the
     * filtered supplier into the private constructor.
     */
    OrganisationElementSelectionFieldConfig ALL_BUT_FOLDER_UNFILTERED =
            new Config(TYPE_ALL_BUT_FOLDER, false, Config.unfilteredSupplier);
    OrganisationElementSelectionFieldConfig ALL_BUT_FOLDER_FILTERED =
            new Config(TYPE_ALL_BUT_FOLDER, false, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig LEGAL_ENTIY_OR_BUSINESS_UNIT_FILTERED =
            new Config(TYPE_LEGAL_ENTITY_OR_BUSINESS_UNIT_REF, false, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig AREA_OR_UNIT_FILTERED =
            new Config(TYPE_AREA_OR_UNIT_REF, false, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY_UNFILTERED =
            new Config(HIERARCHY_TYPE_BUSINESS_UNIT_GROUP_OR_LEGAL_ENTITY, false, Config.unfilteredSupplier);
    /**
     * Constants ending in OR_NULL pass true for nullAllowed, so checkSelection accepts an empty
     * selection for them; all others reject it.
     */
    OrganisationElementSelectionFieldConfig CONSOLIDATION_UNIT_OR_NULL_FILTERED =
            new Config(TYPE_CONSOLIDATION_UNIT, true, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig CONSOLIDATION_UNIT_FOR_LNTD_FILTERED =
            new Config(TYPE_CONSOLIDATION_UNIT_FOR_LNTD, false, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig CONSOLIDATION_REFERENCES_OR_NULL_FILTERED =
            new Config(HIERARCHY_TYPE_REFERENCES, true, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig CONSOLIDATION_GROUPS_OR_NULL_FILTERED =
            new Config(HIERARCHY_TYPE_CONSOLIDATION_GROUP, true, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig CONSOLIDATION_REFERENCES_AND_GROUPS_OR_NULL_FILTERED =
            new Config(HIERARCHY_TYPE_REFERENCES_AND_CONSOLIDATION_GROUP, true, Config.filteredSupplier);
    OrganisationElementSelectionFieldConfig CONSOLIDATION_CONSOLIDATION_AREA_CONSOLIDATION_UNIT_GROUP_AND_INDIVIDUAL_UNFILTERED =
            new Config(HIERARCHY_TYPE_CONSOLIDATION_AREA_CONSOLIDATION_UNIT_GROUP_AND_INDIVIDUAL, false, Config.unfilteredSupplier);

    /**
     * Creates a composite Config from the given FICategoryElements.
     */
    @Deprecated
    static OrganisationElementSelectionFieldConfig createBySelectedFICategories(List<FICategoryElement> selectedFICategories, boolean nullAllowed) {
        // Each selected category among the four checked adds both its hierarchy validator and its
        // permitted category. For example, a list holding ConsolidationGroup and Folder adds the
        // consolidation-group validator first and then the folder validator, in the order of these
        // checks rather than the list's order.
        CompositeTreeDataNodeSelectionValidator.Builder builder =
                new CompositeTreeDataNodeSelectionValidator.Builder().setNullAllowed(nullAllowed);
        if (selectedFICategories.contains(ReferencesInConsolidation)) {
            builder.addValidator(HIERARCHY_TYPE_REFERENCES);
            builder.addPermittedFICategory(ReferencesInConsolidation);
        }
        if (selectedFICategories.contains(ConsolidationGroup)) {
            builder.addValidator(HIERARCHY_TYPE_CONSOLIDATION_GROUP);
            builder.addPermittedFICategory(ConsolidationGroup);
        }
        if (selectedFICategories.contains(ReferencesInConso2)) {
            builder.addValidator(HIERARCHY_TYPE_CONSO2_REFERENCES);
            builder.addPermittedFICategory(ReferencesInConso2);
        }
        if (selectedFICategories.contains(Folder)) {
            builder.addValidator(HIERARCHY_TYPE_FOLDER);
            builder.addPermittedFICategory(Folder);
        }
        // A composite config always reads the filtered data model, whatever categories were
        // chosen.
        final Config config = new Config(COMPOSITE_TYPE, nullAllowed, Config.filteredSupplier);
        // This field must be set, because getValidator and checkSelection read it for
        // COMPOSITE_TYPE. The constructor leaves it null, which is fine for the non-composite
        // constants.
        config.compositeValidator = builder.build();
        return config;
    }

    /**
     * OrganisationElementSelectionField passes this validator to getFlatModel when building its
     * flat model.
     */
    TreeDataNodeSelectionValidator getValidator();

    /**
     * Rejects a node by throwing a SelectionException whose message data explains why.
     */
    void checkSelection(TreeDataNode node) throws SelectionException;

    /**
     * OrganisationElementSelectionField uses this to choose the popup size key for business units.
     */
    boolean isOnlyBusinessUnitReferenceSelectionField();

    /**
     * Callers get whatever the supplier returns at the time of the call.
     */
    OrganisationElementDataModel readDataModel();

    final class Config implements OrganisationElementSelectionFieldConfig {
        /**
         * The suppliers defer the DimensionAccess lookup until readDataModel is called, rather
         * than running it when the class loads.
         */
        private static final Supplier<OrganisationElementDataModel> unfilteredSupplier =
                () -> DimensionAccess.getInstance().getUnfilteredOrganisationElementDataModel();
        private static final Supplier<OrganisationElementDataModel> filteredSupplier =
                () -> DimensionAccess.getInstance().getFilteredOrganisationElementDataModel();

        private OrganisationElementSelectionFieldConfigType type;
        private boolean nullAllowed;
        private TreeDataNodeSelectionValidator compositeValidator;
        private final Supplier<OrganisationElementDataModel> dataModelSupplier;

        /**
         * The constructor is private, so the only instances are the constants and those made by
         * createBySelectedFICategories.
         */
        private Config(OrganisationElementSelectionFieldConfigType type, boolean nullAllowed, Supplier<OrganisationElementDataModel> dataModelSupplier) {
            this.type = type;
            this.nullAllowed = nullAllowed;
            this.dataModelSupplier = dataModelSupplier;
        }

        @Override
        public boolean isOnlyBusinessUnitReferenceSelectionField() {
            return type == TYPE_BUSINESS_UNIT;
        }

        @Override
        public TreeDataNodeSelectionValidator getValidator() {
            // Non-composite types are themselves TreeDataNodeSelectionValidator instances and are
            // returned directly.
            if (type == COMPOSITE_TYPE) {
                return compositeValidator;
            } else {
                return type;
            }
        }

        @Override
        public OrganisationElementDataModel readDataModel() {
            // The supplier runs again on every call; no model is cached here.
            return dataModelSupplier.get();
        }

        @Override
        public void checkSelection(TreeDataNode node) throws SelectionException {
            try {
                // Null is decided before any validator runs. For example, with
                // CONSOLIDATION_GROUPS_OR_NULL_FILTERED a null node returns at once, while with
                // CONSOLIDATION_UNIT_FOR_LNTD_FILTERED it throws a SelectionException with a
                // German prompt to make a choice.
                if (node == null) {
                    if (nullAllowed) {
                        return;
                    } else {
                        throw new SelectionException((Data) UIText.DE("Bitte treffen Sie eine Auswahl!"));
                    }
                }
                // A non-null node goes to exactly one validator: the composite for COMPOSITE_TYPE,
                // otherwise the type itself.
                if (type == COMPOSITE_TYPE) {
                    compositeValidator.checkSelection(node);
                } else {
                    type.checkSelection(node);
                }
            } catch (SelectionException e) {
                throw passException(e);
            }
        }

        private static SelectionException passException(SelectionException exception) {
            return exception;
        }
    }
}
