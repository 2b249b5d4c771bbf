/*
 * Shows an OK/Cancel list-editor dialog in which the user picks consolidation dimension elements
 * for new consolidation units below a given source node, and returns the picked nodes with the
 * cancel flag. showDialog builds the creator, seeds the list when one is given, shows the dialog
 * from the inherited builder and then reads the edited list back. Each row is edited by the field
 * from createCellEditor. That method walks from sourceNode to its group and consolidation area to
 * choose the selection root and to word the warning text.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.NewMultipleElementDialogCreator;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.group.FinancialAreaSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Dialog to create new {@link ConsolidationAreaElementMetaData#CONSOLIDATION_UNIT Consolidation Unit}s. */
public final class NewConsolidationUnitDialogCreator extends NewMultipleElementDialogCreator<ConsolidatableElementTreeDataNode> {
    /**
     * Node the dialog was opened for; every lookup in createCellEditor starts here, so it must lie
     * below a consolidation area, or findConsolidationAreaAncestor throws.
     */
    private final ConsolidatableElementTreeDataNode sourceNode;

    /**
     * Returns the cancel flag together with the list as it stands after show returns; a null
     * inputList leaves the base class's starting list as it is.
     */
    public static GenericResult<List<ConsolidatableElementTreeDataNode>> showDialog(UIContext uiContext, @Nullable List<ConsolidatableElementTreeDataNode> inputList, ConsolidatableElementTreeDataNode sourceNode) {
        NewConsolidationUnitDialogCreator dialogCreator = new NewConsolidationUnitDialogCreator(uiContext, sourceNode);
        if (inputList != null) {
            dialogCreator.setInputList(inputList);
        }

        XOKCancelDialog dialog = dialogCreator.getBuilder(uiContext).create();
        dialog.show();

        return new GenericResult<>(dialog.isCanceled(), dialogCreator.getInputList());
    }

    private NewConsolidationUnitDialogCreator(UIContext uiContext, ConsolidatableElementTreeDataNode sourceNode) {
        super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT.getLabelName());
        this.sourceNode = sourceNode;
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return null;
    }

    @Override
    protected boolean isValueValid(Object value) {
        return true;
    }

    @Override
    @NotNull
    protected Data getListEditorColumnLabel() {
        return ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT.getLabelName();
    }

    @Override
    protected LNCellEditor createCellEditor() {
        // The group node found for sourceNode is turned into its display string so it can be
        // passed to the warning text as a plain parameter.
        String localizedNameGroup = ConsolidatableElementClientUtil.findCorresponding(ConsolidationAreaElementMetaData.GROUP, sourceNode).toString();

        ConsolidationAreaTreeDataNode consolidationArea = (ConsolidationAreaTreeDataNode)ConsolidatableElementClientUtil.findCorresponding(ConsolidationAreaElementMetaData.CONSOLIDATION_AREA, sourceNode);
        // The area stores only the OID of its consolidation dimension element, so the node is
        // fetched from the client's consolidation area data model before its consolidation
        // dimension can be found.
        ConsolidatableElementTreeDataNode consolidationDimensionElement = (ConsolidatableElementTreeDataNode)DimensionAccess.getInstance().getConsolidationAreaDataModel().getTreeDataNodeForOID(consolidationArea.getConsolidationDimensionElementOID());
        ConsolidatableElementTreeDataNode consolidationDimension = ConsolidatableElementClientUtil.findCorresponding(ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION, consolidationDimensionElement);
        // This second lookup of the area walks the parent chain; its consolidation dimension
        // element OID becomes the root of the selection tree.
        ConsolidationAreaTreeDataNode consolidationAreaNode = (ConsolidationAreaTreeDataNode)findConsolidationAreaAncestor();
        // Placeholder %1 receives the dimension's name and %2 the group name; build() produces the
        // final text.
        UIText warningText = UIText.textDE("Bitte wählen Sie Konsolidierungsdimensionselemente der Konsolidierungsdimension '%1' des Konzerns '%2'!")
                .param("%1", consolidationDimension.getNameData())
                .param("%2", Text.safeValueOf(localizedNameGroup))
                .build();

        // IS_DENIED is passed so the config does not allow an empty (null) selection.
        FinancialAreaSelectionFieldConfig selectionConfig = FinancialAreaSelectionFieldConfig.createWithDimensionRoot(sourceNode,
                consolidationAreaNode.getConsolidationDimensionElementOID(),
                warningText,
                FinancialAreaSelectionFieldConfig.NullableType.IS_DENIED);
        FinancialAreaSelectionField selectionField = FinancialAreaSelectionField.createForConsolidationArea();
        selectionField.init(selectionConfig);
        // Adds a link beside the field; it uses this creator's UI context.
        selectionField.initConsolidationAreaHyperlink(getUiContext(), (Data)UIText.DE("Konsolidierungsdimensionenselemente bearbeiten"));
        return selectionField;
    }

    @Override
    @NotNull
    protected Data getListEditorLabelText() {
        return UIText.DE("Bezug auf:");
    }

    /**
     * Returns sourceNode itself if it is an area, otherwise its nearest area ancestor; e.g. a unit
     * whose parent is an area returns that parent after one step. Reaching null, either because
     * sourceNode is null or because the root is passed without finding an area, throws
     * IllegalStateException.
     */
    private TreeDataNode findConsolidationAreaAncestor() {
        TreeDataNode result = sourceNode;
        while(!(result instanceof ConsolidationAreaTreeDataNode)) {
            if (result == null) {
                throw new IllegalStateException("snh: no consolidation-area found for: " + (sourceNode == null ? null : sourceNode.toString()));
            }
            result = result.getParent();
        }
        return result;
    }
}
