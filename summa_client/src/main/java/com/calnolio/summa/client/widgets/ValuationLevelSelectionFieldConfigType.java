/*
 * Each constant checks a chosen tree node by comparing its delegate class name with fixed class
 * names and, for valuation level deltas, by their delta type. A rejected node raises
 * SelectionException with a German user message. Config.checkSelection handles a null selection
 * before it calls the check of its type, so the node passed in is not null. Config.getValidator
 * returns the type itself for every non-composite config, and returns its own composite validator
 * for COMPOSITE_TYPE.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.datamodel.TreeDataNodeSelectionValidator;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Type of valuation level selection fields.
 */
public enum ValuationLevelSelectionFieldConfigType implements TreeDataNodeSelectionValidator {
    /**
     * Only valuation levels allowed as opposed to consolidation levels.
     */
    VALUATION_LEVEL_WITHOUT_CONSOLIDATION {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            if (Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")) {
                // The cast happens only after the class name matched, because only valuation level
                // deltas carry a delta type.
                final ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) selection;
                // Any delta that is not a consolidation delta passes; consolidation deltas and
                // nodes of every other class fall through to the throw below.
                if (valuationLevel.getType() != ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
                    //is valid
                    return;
                }
            }
            throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebene!"));
        }
    },
    /**
     * basic valuation level selection.
     */
    VALUATION_LEVEL {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            // Any valuation level delta passes here, consolidation deltas included, which is why
            // the message names both kinds.
            if (!Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")) {
                throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebene "
                    + "oder eine Bewertungsebene für Konsolidierungsbuchungen!"));
            }
        }
    },
    /**
     * only valuation level for consolidation selectable.
     */
    VALUATION_LEVEL_FOR_CONSOLIDATION {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            if (Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")) {
                final ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) selection;
                // This is the inverse of the first constant: only deltas whose type is
                // CONSOLIDATION_DELTA return early.
                if (valuationLevel.getType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
                    //is valid
                    return;
                }
            }
            throw new SelectionException((Data) UIText.DE(
                "Bitte wählen Sie eine Bewertungsebene für Konsolidierungsbuchungen!"));
        }
    },

    /**
     * valuation level groups can be selected.
     */
    VALUATION_LEVEL_GROUPS {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            // Only groups pass, so folders and single valuation levels are rejected.
            if (!Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup")) {
                throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebenengruppe!"));
            }
        }
    },
    /**
     * valuation levels or valuation level groups can be selected but not folders.
     */
    VALUATION_LEVEL_AND_GROUPS {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            // The check throws only when both comparisons fail, for example for a
            // ValuationLevelGroupFolder node, which matches neither name and is rejected as a
            // folder.
            if (!Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")
                    && !Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup")) {
                throw new SelectionException((Data) UIText.DE("Ordner können nicht gewählt werden!"));
            }
        }
    },

    /**
     * valuation levels without consolidation levels or valuation level groups can be selected but not folders.
     */
    VALUATION_LEVEL_WITHOUT_CONSOLIDATION_AND_GROUPS {
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            final String nodeClass = selection.getDelegateClass();
            // There are three outcomes: a delta passes unless it is a consolidation delta, a group
            // passes, and anything else throws the same message.
            if (Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta")) {
                final ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) selection;
                if (valuationLevel.getType() == ValuationLevelDeltaType.CONSOLIDATION_DELTA) {
                    throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebene "
                        + "oder eine Bewertungsebenengruppe!"));
                }
                //is valid

            } else if (Util.equals(nodeClass, "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup")) {
                //is valid
            } else {
                throw new SelectionException((Data) UIText.DE("Bitte wählen Sie eine Bewertungsebene "
                    + "oder eine Bewertungsebenengruppe!"));
            }
        }
    },

    /**
     * Composite.
     */
    COMPOSITE_TYPE {
        // This never rejects a node, since a composite config sends checkSelection to its own
        // validator and never to this constant.
        @Override
        public void checkSelection(final TreeDataNode selection) throws SelectionException {
            //will not be called directly, use the composite validator!
        }
    };

    /**
     * The method is declared abstract so that every constant must supply its own check.
     */
    @Override
    public abstract void checkSelection(TreeDataNode selection) throws SelectionException;
}
