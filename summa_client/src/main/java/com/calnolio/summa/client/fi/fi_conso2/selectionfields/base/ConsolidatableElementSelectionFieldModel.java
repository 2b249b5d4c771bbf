package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.FlatModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

class ConsolidatableElementSelectionFieldModel extends DefaultTreeSelectionFieldModel {

    private ConsolidatableElementSelectionFieldConfig config;

    ConsolidatableElementSelectionFieldModel() {
        // The checks run in order; the config's validator is reached only if neither check before
        // it throws.
        setSelectionValidator(path -> {
            // without a config nothing but the empty selection is possible
            if (isActivated() && config == null && !Util.equals(path, TreeSelectionFieldTreePath.EMPTY)) {
                throw new SelectionException(UIText.DE("Es kann nichts gew\u00e4hlt werden!"));
            }

            // an empty selection is denied as long as there is a selectable node
            if (isActivated() && config != null && !config.allowsNull()
                    && Util.equals(path, TreeSelectionFieldTreePath.EMPTY) && hasSelectableNode()) {
                throw new SelectionException(UIText.DE("Bitte treffen Sie eine Auswahl!"));
            }

            if (config != null) {
                // Validation uses the unconverted node from super.toObject, so the validator sees
                // the selectable domain, not the target domain.
                config.validate((TreeDataNode) super.toObject(path));
            }
        });
    }

    @Override
    public Object toObject(final TreeSelectionFieldTreePath treePath) {
        Object targetObject = super.toObject(treePath);
        // Requires setConfig to have been called before any path is converted.
        final ConsolidatableElementSelectionFieldConfig.SelectionConverter converter = config.getConverter();
        if (converter != null) {
            targetObject = converter.convertSelectionToTarget((TreeDataNode) targetObject);
        }
        return targetObject;
    }

    /**
     * Sets the config to be used.
     *
     * @param config the config to set
     */
    void setConfig(@NotNull ConsolidatableElementSelectionFieldConfig config) {
        this.config = config;
    }

    void addViewModel(@NotNull LNTreeTableModel viewModel, boolean hasMultipleModels) {
        this.add(viewModel,
                null,
                viewModel,
                new NodeFormatModel(),
                null,
                UIText.GLOBAL("NO_TITLE"),
                Symbol.NIL,
                UIText.NIL,
                !hasMultipleModels);
    }

    /**
     * Stops at the first node that passes validation; in the worst case every element of every
     * flat model is validated.
     */
    private boolean hasSelectableNode() {
        for (int t = 0; t < this.getModelCount(); t++) {
            final FlatModel flatModel = this.getFlatModel(t);
            for (int e = 0; e < flatModel.getSize(); e++) {
                TreeSelectionFieldTreePath treePath = flatModel.getElementAt(e);
                try {
                    config.validate((TreeDataNode) super.toObject(treePath));
                    // there is something that does not throw an exception, this means that there is at least one
                    // node out there that is selectable.
                    return true;
                } catch (SelectionException se) {
                    // pass, try next node
                }
            }
        }
        // no node was selectable
        return false;
    }

}
