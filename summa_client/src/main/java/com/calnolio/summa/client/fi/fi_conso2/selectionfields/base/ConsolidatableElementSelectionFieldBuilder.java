package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ParentStructureBehavior;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder for {@link ConsolidatableElementSelectionField}
 */
public class ConsolidatableElementSelectionFieldBuilder {

    // configuration stuff
    private final Map<TreeDataModel, TreeDataNode> models = new LinkedHashMap<>();
    /**
     * Without a call to setNullableType, an empty selection is refused while a selectable node
     * exists.
     */
    private ConsolidatableElementSelectionFieldConfig.NullableType nullableType =
            ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED;
    private ConsolidatableElementSelectionFieldConfig.SelectionValidator validator;
    private ConsolidatableElementSelectionFieldConfig.SelectionConverter converter;

    // instance related stuff
    private ParentStructureBehavior filterBehaviour;
    private SelectionModel delegateSelectionModel;

    public ConsolidatableElementSelectionFieldBuilder() {
    }

    /**
     * The license a tree data model depends on.
     */
    public enum DependentLicense {
        /** No dependent license. */
        NONE,
        /** Dependent license is FI / Konsolidierung (aka FC1). */
        FI_CONSO_1,
        /** Dependent license is FI / Konsolidierung2 (aka FC2). */
        FI_CONSO_2,
    }

    /** Builds the selection field. */
    public ConsolidatableElementSelectionField build() {
        // The config copies the map, so trees added to this builder later do not change a field
        // that was already built.
        final ConsolidatableElementSelectionFieldConfig config = new ConsolidatableElementSelectionFieldConfig(
                nullableType,
                Collections.unmodifiableMap(models),
                validator,
                converter);

        final ConsolidatableElementSelectionField elementSelectionField = new ConsolidatableElementSelectionField();
        final ConsolidatableElementSelectionFieldModel selectionModel =
                new ConsolidatableElementSelectionFieldModel();

        // Without a delegate, the selection model keeps its own default behaviour.
        if (delegateSelectionModel != null) {
            // a set object selection delegate is configured
            selectionModel.setObjectSelectionDelegate(delegateSelectionModel);
        }

        // The order matters: configure needs the selection model set, addViewModel needs the view
        // model created by configure, and applySelectionModel needs the view model already added.
        elementSelectionField.setSelectionModel(selectionModel);
        elementSelectionField.configure(config, filterBehaviour);
        // With a single tree, the last flag passed to the selection model's add is true; with
        // several trees it is false.
        selectionModel.addViewModel(elementSelectionField.getTreeViewModel(), config.hasMultipleModels());
        elementSelectionField.applySelectionModel();
        // Sets the same config object again, after the model has been attached to the field.
        selectionModel.setConfig(config);

        return elementSelectionField;
    }

    /**
     * Sets the converter for the selection.
     *
     * @param selectionConverter the converter.
     *          See {@link ConsolidatableElementSelectionFieldConfig.SelectionConverter SelectionConverter}
     */
    public ConsolidatableElementSelectionFieldBuilder setSelectionConverter(
            ConsolidatableElementSelectionFieldConfig.SelectionConverter selectionConverter) {
        this.converter = selectionConverter;
        return this;
    }

    /**
     * Sets the validation instance for this particular instance of {@link ConsolidatableElementSelectionField}.
     * This validator will be called to check whether a given selection is eligible.
     *
     * @param selectionValidator the validator.
     *          See {@link ConsolidatableElementSelectionFieldConfig.SelectionValidator SelectionValidator}
     */
    public ConsolidatableElementSelectionFieldBuilder setSelectionValidator(
            ConsolidatableElementSelectionFieldConfig.SelectionValidator selectionValidator) {
        this.validator = selectionValidator;
        return this;
    }

    /**
     * Sets the {@link ConsolidatableElementSelectionFieldConfig.NullableType NullableType}.
     * Default is {@link ConsolidatableElementSelectionFieldConfig.NullableType#IS_DENIED IS_DENIED}.
     *
     * @param nullableType whether an empty selection is allowed
     */
    public ConsolidatableElementSelectionFieldBuilder setNullableType(
            @NotNull ConsolidatableElementSelectionFieldConfig.NullableType nullableType) {
        this.nullableType = nullableType;
        return this;
    }

    /**
     * Sets the behaviour of filtered parents
     *
     * @param filterBehaviour the behaviour of filtered parents, or {@code null} for no filtering
     */
    public ConsolidatableElementSelectionFieldBuilder setFilterBehaviour(ParentStructureBehavior filterBehaviour) {
        this.filterBehaviour = filterBehaviour;
        return this;
    }

    /**
     * Sets a delegate selection model.
     *
     * @param delegateSelectionModel the selection model to delegate to
     */
    public ConsolidatableElementSelectionFieldBuilder
    setDelegateSelectionModel(SelectionModel delegateSelectionModel) {
        this.delegateSelectionModel = delegateSelectionModel;
        return this;
    }

    /**
     * Adds a data tree to the selection.
     *
     * @param tree the data tree to be added
     * @param license the license by which to determine whether the tree will be added to the selection or not
     */
    public ConsolidatableElementSelectionFieldBuilder
    addTreeDataModel(@NotNull TreeDataModel tree, @NotNull DependentLicense license) {
        // A null node makes the whole tree, starting at its own root, selectable.
        return addTreeDataModel(tree, license, null);
    }

    /**
     * Adds a data tree to the selection, starting at {@code treeDataNode} as root.
     *
     * @param tree the data tree to be added
     * @param license the license by which to determine whether the tree will be added to the selection or not
     * @param treeDataNode the node within the {@code tree} data model to be used as root
     * @see #addTreeDataModel(TreeDataModel, DependentLicense)
     */
    public ConsolidatableElementSelectionFieldBuilder
    addTreeDataModel(@NotNull TreeDataModel tree, @NotNull DependentLicense license,
                     @Nullable TreeDataNode treeDataNode) {
        // Trees whose license is not enabled are skipped without notice; if every tree is skipped,
        // build throws.
        final boolean addIt;
        switch (license) {
            case FI_CONSO_1:
                addIt = ConsolidatableElementClientUtil.isFC1Enabled();
                break;
            case FI_CONSO_2:
                addIt = ConsolidatableElementClientUtil.isFC2Enabled();
                break;
            case NONE:
                addIt = true;
                break;
            default:
                // Reached only if a constant is added to DependentLicense without a matching case
                // here.
                throw new IllegalStateException("snh");
        }
        if (addIt) {
            // Adding the same tree twice replaces its root node but keeps its original position in
            // the order.
            models.put(tree, treeDataNode);
        }
        return this;
    }

}
