package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.FICategoryElement;

import org.jetbrains.annotations.NotNull;

/**
 * Configuration for {@link ValuationLevelSelectionField selection fields}.
 */
public interface ValuationLevelSelectionFieldConfig {
    /**
     * @return boolean if write access is needed.
     */
    boolean needsWriteAccess();

    /**
     * root that is visible for user.
     * @return root as enum
     */
    Root getRoot();

    /**
     * Root for showing model.
     */
    enum Root {
        /**
         * any valuation level.
         */
        VALUATION_LEVEL_ROOT,
        /**
         * valuation level group.
         */
        VALUATION_LEVEL_GROUP_ROOT,
        /**
         * any valuation level or group.
         */
        ROOT
    }

    /**
     * check if selection of field is allowed.
     * @param selection currently selected item
     * @throws SelectionException if check fails
     */
    void checkSelection(Object selection) throws SelectionException;

    /**
     * valuation level group selection or null.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_GROUPs_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_GROUPS, true, false,
            Root.VALUATION_LEVEL_GROUP_ROOT);
    /**
     * valuation level without consolidation levels, valuation level group or null.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_WITHOUT_CONSOLIDATION_AND_GROUPS_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_WITHOUT_CONSOLIDATION_AND_GROUPS, true,
            false, Root.ROOT);
    /**
     * valuation level selected as opposed to consolidation levels, or null.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_WITHOUT_CONSOLIDATION_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_WITHOUT_CONSOLIDATION, true, false,
            Root.VALUATION_LEVEL_ROOT);
    /**
     * valuation level selection mandatory.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL, false, false, Root.VALUATION_LEVEL_ROOT);
    /**
     * valuation level selection or null.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL, true, false, Root.VALUATION_LEVEL_ROOT);
    /**
     * valuation level selection mandatory, write access needed.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_WRITE =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL, false, true, Root.VALUATION_LEVEL_ROOT);
    /**
     * valuation level selection or null, write access needed.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_WRITE_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL, true, true, Root.VALUATION_LEVEL_ROOT);
    /**
     * valuation level selection or valuation level group selection allowed or null.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_AND_GROUPS_OR_NULL =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_AND_GROUPS, true, false, Root.ROOT);
    /**
     * valuation level selection or valuation level group selection allowed.
     */
    ValuationLevelSelectionFieldConfig VALUATION_LEVEL_AND_GROUPS =
        new Config(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_AND_GROUPS, false, false, Root.ROOT);

    /**
     * creates a composite based config from the selected categories.
     * @param categories list of categories
     * @param nullAllowed if null selection allowed
     * @return fresh new composite based config
     */
    @Deprecated
    static ValuationLevelSelectionFieldConfig createBySelectedFICategories(
        final List<FICategoryElement> categories,
        final boolean nullAllowed) {

        // Each requested category adds its check and is recorded as permitted. An empty list
        // yields a builder with no checks and no permitted categories.
        final CompositeTreeDataNodeSelectionValidator.Builder builder =
        new CompositeTreeDataNodeSelectionValidator.Builder().setNullAllowed(nullAllowed);
        // These are independent ifs, so any mix of the three categories combines.
        if (categories.contains(FICategoryElement.ValuationLevel)) {
            builder.addValidator(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL);
            builder.addPermittedFICategory(FICategoryElement.ValuationLevel);
        }
        if (categories.contains(FICategoryElement.ValuationLevelGroup)) {
            builder.addValidator(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_GROUPS);
            builder.addPermittedFICategory(FICategoryElement.ValuationLevelGroup);
        }
        if (categories.contains(FICategoryElement.ValuationLevelConsolidation)) {
            builder.addValidator(ValuationLevelSelectionFieldConfigType.VALUATION_LEVEL_FOR_CONSOLIDATION);
            builder.addPermittedFICategory(FICategoryElement.ValuationLevelConsolidation);

        }
        // The root is null because getRoot derives a composite config's root from the permitted
        // categories.
        final Config config = new Config(ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE, nullAllowed, false,
            null);
        // Assigned after construction, which is why this field is not final. Only composite
        // configs get a validator; for every other config it stays null.
        config.validator = builder.build();
        return config;
    }

    /**
     * internal implementation.
     */
    class Config implements ValuationLevelSelectionFieldConfig {
        private final boolean nullAllowed;
        private final ValuationLevelSelectionFieldConfigType type;
        private final boolean writeAccess;
        private final Root root;
        private CompositeTreeDataNodeSelectionValidator validator;
        /**
         * internal constructor.
         * @param type typ of self
         * @param nullAllowed if null selection allowed
         * @param writeAccess if write access is needed
         * @param root root that is visible for user, only valid if not composite based
         */
        private Config(final ValuationLevelSelectionFieldConfigType type,
                       final boolean nullAllowed,
                       final boolean writeAccess,
                       final Root root) {
            this.type = type;
            this.nullAllowed = nullAllowed;
            this.writeAccess = writeAccess;
            this.root = root;
        }

        @Override
        public boolean needsWriteAccess() {
            return writeAccess;
        }

        @Override
        public @NotNull Root getRoot() {
            // Worked cases: {ValuationLevel} gives VALUATION_LEVEL_ROOT, and {ValuationLevelGroup}
            // gives VALUATION_LEVEL_GROUP_ROOT. {ValuationLevelConsolidation, ValuationLevelGroup}
            // gives ROOT, and so does an empty list.
            if (type == ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE) {
                if (hasValuationLevelPermission() && !hasGroupPermission()) {
                    return Root.VALUATION_LEVEL_ROOT;
                } else if (!hasValuationLevelPermission() && hasGroupPermission()) {
                    return Root.VALUATION_LEVEL_GROUP_ROOT;
                } else {
                    return Root.ROOT;
                }
            }
            // For non-composite configs this is the root passed to the constructor.
            return root;
        }

        /**
         * select type.
         * @return type
         */
        public ValuationLevelSelectionFieldConfigType getType() {
            return type;
        }

        /**
         * get validator.
         * @return the composite validator for composite configs, otherwise the type
         */
        public TreeDataNodeSelectionValidator getValidator() {
            // Non-composite types validate themselves, since the enum implements
            // TreeDataNodeSelectionValidator.
            if (type == ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE) {
                return validator;
            } else {
                return type;
            }
        }

        @Override
        public void checkSelection(final Object selectedItem) throws SelectionException {
            // Null is settled here, so the type and composite checks below never receive null.
            if (selectedItem == null && nullAllowed) {
                return;
            }
            if (selectedItem == null) {
                throw new SelectionException((Data) UIText.DE("Bitte treffen Sie eine Auswahl!"));
            }
            // COMPOSITE_TYPE's own check does nothing, so composite selections must go through the
            // built validator. Both branches cast, so a selection that is not a TreeDataNode
            // throws ClassCastException.
            if (type == ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE) {
                validator.checkSelection((TreeDataNode) selectedItem);
            } else {
                type.checkSelection((TreeDataNode) selectedItem);
            }
        }

        private boolean hasValuationLevelPermission() {
            // The assert fires only when assertions are enabled. Without them, a non-composite
            // config reaches a null validator here.
            assert type == ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE
                : "do not call if not using composite type!";
            // A consolidation category counts as valuation-level permission when picking the root.
            return validator.getPermittedFICategoryElements().contains(FICategoryElement.ValuationLevel)
                    || validator.getPermittedFICategoryElements()
                    .contains(FICategoryElement.ValuationLevelConsolidation);
        }

        private boolean hasGroupPermission() {
            assert type == ValuationLevelSelectionFieldConfigType.COMPOSITE_TYPE
                : "do not call if not using composite type!";
            return validator.getPermittedFICategoryElements().contains(FICategoryElement.ValuationLevelGroup);
        }
    }
}
