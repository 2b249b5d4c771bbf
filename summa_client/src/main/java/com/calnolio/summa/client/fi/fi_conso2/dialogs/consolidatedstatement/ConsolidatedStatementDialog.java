/*
 * Provides the consolidated-statement variant of the new-statement dialog, where the financial
 * element is a group chosen from the consolidation-area tree and a template must be a consolidated
 * financial statement node. StatementDialogBase builds the layout and drives the selections, and
 * it calls back into the overrides here for the selection field, the dimension, the template label
 * and validator, and the lookup of a group by id. openDialog builds an instance and hands it to
 * showDialog, and updateResult adds the chosen month range and template to the base result
 * entries.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionField;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldBuilder;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.result.ResultMap;

final class ConsolidatedStatementDialog extends StatementDialogBase {
    /**
     * Builds the dialog and returns the ResultMap from showDialog, which carries "monthRange" and
     * "templateStatement" along with whatever the base adds.
     */
    static ResultMap<String> openDialog(final UIContext uiContext, final IdentifiableView view, final long parentObjectId) {
        return showDialog(uiContext, new ConsolidatedStatementDialog(uiContext, view, parentObjectId));
    }

    ConsolidatedStatementDialog(final UIContext uiContext, final IdentifiableView view, final long parentObjectId) {
        // The help id is wrapped in a lambda, so it is only created when the holder is queried.
        super(uiContext, view, parentObjectId, UIText.DE("Konzernabschluss"), () -> HelpID.create("ConsoldatedFinancialStatementDPSection"));
    }

    @Override
    protected void updateResult(final ResultMap<String> resultMap) {
        // Base entries are written first, and then the two keys are set. "templateStatement" is
        // null unless the template box is ticked and a template is selected.
        super.updateResult(resultMap);
        resultMap.set("monthRange", getMonthRange());
        resultMap.set("templateStatement", getTemplateStatement());
    }

    @Override
    protected UIText getNoFinancialStatementSelectedErrorMessage() {
        return UIText.DE("Wählen Sie einen Konzernabschluss als Vorlage!");
    }

    @Override
    protected ConsolidatableElementSelectionField createFinancialElementSelectionField() {
        // The base constructor calls this method, so it must not read instance fields of this
        // class, because they are not yet initialised at that point. The validator rejects any
        // node whose delegate class is not the persistent group class.
        final ConsolidatableElementSelectionFieldConfig.SelectionValidator validator = treeNode -> {
            try {
                if (!"com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup".equals(treeNode.getDelegateClass())) {
                    throw new SelectionException(UIText.DE("Wählen Sie einen Konzern!"));
                }
            } catch (SelectionException e) {
                // The caught exception is passed back out unchanged through the helper.
                throw asSelectionException(e);
            }
        };
        // Only the consolidation-area tree is offered, and it is tied to the FI_CONSO_2 license.
        // IS_DENIED means the field does not accept an empty selection.
        return new ConsolidatableElementSelectionFieldBuilder()
                .addTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(), ConsolidatableElementSelectionFieldBuilder.DependentLicense.FI_CONSO_2)
                .setSelectionValidator(validator)
                .setNullableType(ConsolidatableElementSelectionFieldConfig.NullableType.IS_DENIED)
                .build();
    }

    @Override
    protected TreeDimension getFinancialElementDimension() {
        // The base constructor uses this value to read the group id from the view. It also uses it
        // as the second dimension key when it builds the template tree, so it has to match the
        // tree offered by the selection field.
        return TreeDimension.GROUP;
    }

    @Override
    protected Data getTemplateLabel() {
        return UIText.DE("Konzernabschluss:");
    }

    @Override
    protected TreeSelectionValidator getTemplateStatementValidator() {
        // A null tree path passes. Otherwise the last path component is cast to IdentifiableView
        // and must be a consolidated financial statement node.
        return tsp -> {
            final TreePath treePath = tsp.getTreePath();
            try {
                if (treePath != null && !StringUtil.equalStrings("com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode", ((IdentifiableView) treePath.getLastPathComponent()).getDelegateClass())) {
                    throw new SelectionException(UIText.DE("Wählen Sie einen Konzernabschluss!"));
                }
            } catch (SelectionException e) {
                throw asSelectionException(e);
            }
        };
    }

    @Override
    protected IdentifiableView getFinancialElement(final long financialElementId) {
        // restoreSelections uses this to turn the group id read from the view back into a tree
        // node, which it then reselects.
        return DimensionAccess.getInstance().getConsolidationAreaDataModel().getGroup(financialElementId);
    }

    private static SelectionException asSelectionException(final SelectionException e) {
        return e;
    }
}
