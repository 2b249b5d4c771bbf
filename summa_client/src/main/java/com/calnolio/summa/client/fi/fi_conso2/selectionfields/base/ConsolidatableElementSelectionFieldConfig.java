package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class holds the configuration to be displayed by a {@link com.calnolio.lisa.widgets.combobox.TreeSelectionField}.
 *
 * This configuration is converted into the selection field from {@link ConsolidatableElementSelectionFieldBuilder}
 */
public class ConsolidatableElementSelectionFieldConfig {

    /**
     * Validator interface for a consolidatable element selection.
     */
    public interface SelectionValidator {
        /**
         * Checks the eligibility of a consolidatable element selection.
         *
         * @param node the consolidatable selection to check
         * @throws SelectionException if the selection is not possible
         */
        void checkSelection(@NotNull TreeDataNode node) throws SelectionException;
    }

    /**
     * Interface for converting between a target and a selectable domain of consolidatables.
     */
    public interface SelectionConverter {
        /**
         * Converts a selectable consolidatable to the target data tree. This has the assumption that the node passed is
         * of the selectable tree. If it is not, one may expect undefined results.
         *
         * @param target the node to be converted
         * @return the converted node
         */
        TreeDataNode convertSelectionToTarget(@Nullable TreeDataNode target);

        /**
         * Converts any target consolidatable origin to a selectable tree node for the selection field.
         *
         * @param treeDataNode the node to be converted
         * @return the converted node
         */
        TreeDataNode convertTargetToSelectable(@Nullable TreeDataNode treeDataNode);
    }

    /**
     * Determines whether a consolidatable can be {@code null} or not.
     */
    public enum NullableType {
        /** Selection of {@code null} is allowed. */
        IS_ALLOWED,
        /** Selection of {@code null} is denied. */
        IS_DENIED,
    }

    // basic configuration stuff for the field
    @NotNull private final Map<TreeDataModel, TreeDataNode> models = new LinkedHashMap<>();
    /**
     * Decides whether an empty selection may remain while some node is selectable.
     */
    @NotNull private final NullableType nullableType;
    @NotNull private final SelectionValidator validator;

    // conversion for selection to target elements (and back)
    @Nullable private final SelectionConverter converter;

    /**
     * Constructor.
     *
     * @param nullableType determines whether {@link com.calnolio.identifiable.shared.datamodel.TreeDataNode} may be
     *                     {@code null}.
     * @param models the data models and their root nodes (0-* nodes). If the latter is of value {@code null}, the whole
     *               tree is used.
     * @param validator the interface implementation to check the eligibility of selections.
     * @param converter the optional element domain converter.
     */
    ConsolidatableElementSelectionFieldConfig(@NotNull NullableType nullableType,
                                              @NotNull Map<TreeDataModel, TreeDataNode> models,
                                              @NotNull SelectionValidator validator,
                                              @Nullable SelectionConverter converter) {
        this.nullableType = nullableType;
        this.converter = converter;
        // Copies the entries, so later changes to the caller's map are not seen here.
        this.models.putAll(models);
        this.validator = validator;
    }

    /**
     * Flags whether this configuration holds more than one data tree.
     *
     * @return {@code true} if there is more than one data tree configured.
     */
    boolean hasMultipleModels() {
        // For example, one tree gives false and a single tree view; two trees give true and a view
        // with an artificial common root.
        return models.size() > 1;
    }

    /**
     * Flags whether {@code null} is a selectable option.
     *
     * @return {@code true} iff the nullable type is {@link NullableType#IS_ALLOWED}.
     */
    boolean allowsNull() {
        // Only IS_ALLOWED returns true; IS_DENIED returns false.
        return nullableType == NullableType.IS_ALLOWED;
    }

    /**
     * Validates the eligibility of a selection. If {@code treeDataNode} is {@code null}, the validator is not called.
     *
     * @param treeDataNode the tree to be checked.
     * @throws SelectionException in case the selection is not to be allowed
     */
    void validate(@Nullable TreeDataNode treeDataNode) throws SelectionException {
        // The validator never receives null; whether an empty selection is accepted is decided by
        // allowsNull in the selection field model.
        if (treeDataNode != null) {
            validator.checkSelection(treeDataNode);
        }
    }

    /**
     * Gets the converter.
     *
     * @return the converter; may be {@code null}
     */
    @Nullable
    SelectionConverter getConverter() {
        return converter;
    }

    /**
     * Gets the models configured.
     *
     * @return the models
     */
    @NotNull
    Map<TreeDataModel, TreeDataNode> getModels() {
        // Read-only view that keeps insertion order, which decides the order of trees in the view.
        return Collections.unmodifiableMap(models);
    }

}
