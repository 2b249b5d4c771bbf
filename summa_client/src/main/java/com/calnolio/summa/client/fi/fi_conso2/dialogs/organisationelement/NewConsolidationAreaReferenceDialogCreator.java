/*
 * Reference dialog in which the user picks one or more consolidation areas; showDialog runs the
 * shared base dialog and returns the chosen areas' object IDs with the cancel flag. Rows are
 * edited with a financial-area selection field over several data model roots, configured for the
 * consolidation-area type. Committing an empty list shows emptySelectionMessage instead of
 * closing.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.organisationelement;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.SelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;

/** Dialog allowing the user to select one or more Consolidation Areas which are then put into a
 * {@link OrganisationElementMetaData#CONSOLIDATION_AREA_REFERENCE Organisation Element [consolidation area] Reference}. */
public final class NewConsolidationAreaReferenceDialogCreator extends AbstractNewReferenceDialogCreator<TreeDataNode> {
    /**
     * Created once for the class and returned by getEmptySelectionMessage for every dialog.
     */
    private final static UIText emptySelectionMessage  = UIText.DE("Bitte wählen Sie einen Konsolidierungskreis!");

    /**
     * A new creator is built per call, so every dialog starts with an empty list.
     */
    public static @NotNull GenericResult<List<Long>> showDialog(
        @NotNull UIContext uiContext,
        @NotNull TreeDataNode parentTreeDataNode
    ) {
        NewConsolidationAreaReferenceDialogCreator dialogCreator = new NewConsolidationAreaReferenceDialogCreator(uiContext);
        return runDialog(dialogCreator);
    }

    private NewConsolidationAreaReferenceDialogCreator(UIContext uiContext) {
        // createSelectionField is static because its result is needed as a super() argument,
        // before this instance exists.
        super(uiContext, OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE.getLabelName(), createSelectionField());
    }

    @Override
    protected @NotNull UIText getEmptySelectionMessage() {
        return emptySelectionMessage;
    }

    /**
     * Builds a fresh field for each creator, configured from the accounting-and-consolidation-area
     * factory with the CONSOLIDATION_AREA type.
     */
    private static SelectionField createSelectionField() {
        FinancialAreaSelectionField selectionField = FinancialAreaSelectionField.createForMultipleDataModelRoots();
        selectionField.init(FinancialAreaSelectionFieldConfig.createForAccountingAndConsolidationAreas(
                FinancialAreaSelectionFieldConfig.ConsolidationAreaSelectionFieldType.CONSOLIDATION_AREA));
        return selectionField;
    }
}
