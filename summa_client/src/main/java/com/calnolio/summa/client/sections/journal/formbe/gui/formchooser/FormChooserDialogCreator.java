/*
 * Builds and runs the "new form" dialog: showDialog creates an instance, whose constructor lays
 * out the chooser tree table inside a white placeholder panel, then wires an OK/Cancel dialog
 * whose commit step validates the focused tree node. Only a valid committed selection stores that
 * node's form block, which showDialog returns under the key selectedFormBlockData together with
 * the cancel flag.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.formchooser;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;

import java.awt.Color;
import java.awt.Dimension;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_data.ColorStore;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

public class FormChooserDialogCreator implements Usable.Callback {
    private final LNPanel contentPanel = new LNPanel();
    private LNTreeTable treeTable;

    /**
     * Stays null unless commitSelection accepts a selection.
     */
    private FormBlockData selectedFormBlock;

    private FormChooserDialogCreator(FormChooserContext context) {
        buildUi(context);
    }

    private FormBlockData getSelectedFormBlock() {
        return selectedFormBlock;
    }


    /**
     * Returns true for the tree table whatever usability is requested, and passes the requested
     * value through for every other component; the placeholder is created with this callback and
     * then set unusable.
     */
    @Override
    public boolean shouldSetUsable(Usable o, boolean newUsable) {
        if (o == treeTable) {
            return true;
        } else {
            return newUsable;
        }
    }

    /**
     * Wraps the tree table in a white panel, that panel in a FormPanel placeholder with a minimum
     * size of 280 by 300, and the placeholder in contentPanel; at each level column 0 and row 0
     * take spare space, so the table grows with the dialog.
     */
    private void buildUi(FormChooserContext context) {
        contentPanel.setBackground(new Color(ColorStore.ALICE_BLUE.getRGB()));

        FormChooserExplorerModel tableModel = new FormChooserExplorerModel(context);
        treeTable = tableModel.getTreeTable();
        treeTable.expandAll();

        LNPanel treeTablePanel = new LNPanel();
        treeTablePanel.setBackground(Color.white);

        final VerticalFormFlowLayout layout = VerticalFormFlowLayout.createEmbeddedDefault(treeTablePanel);
        layout.addFillableRow(treeTable);

        final FormPanel treeTablePlaceHolder = new FormPanel((Data) Text.NIL, true, this);
        treeTablePlaceHolder.setMinimumSize(new Dimension(280, 300));

        treeTablePlaceHolder.add(0, 0, treeTablePanel, FormAlignment.BOTH_FILL);
        treeTablePlaceHolder.addColToFillIfSpaceAvailable(0);
        treeTablePlaceHolder.addRowToFillIfSpaceAvailable(0);
        treeTablePlaceHolder.setUsable(false);
        treeTablePlaceHolder.setBackground(java.awt.Color.WHITE);

        FormLayout formLayout = FormLayout.createEmbeddedDefault(contentPanel);
        formLayout.add(0, 0, treeTablePlaceHolder, FormLayout.BOTH_FILL);
        formLayout.addColumnToFillIfSpaceAvailable(0);
        formLayout.addRowToFillIfSpaceAvailable(0);
        // Focus is requested last, once the table sits inside contentPanel.
        treeTable.requestFocus();
    }

    /**
     * Stores the focused node's form block and runs onSuccess only when validateSelection returns
     * NIL; otherwise it shows the error text in a message box titled "Formular wählen" and
     * onSuccess is not run.
     */
    private void commitSelection(Runnable onSuccess) {
        final Data validateError = validateSelection();
        if (validateError.isNIL()) {
            selectedFormBlock = getFocusedNode(getSelection()).getFormBlockData();
            onSuccess.run();
        } else {
            LNOptionPane.showErrorMessage(contentPanel, (Data) UIText.DE("Formular wählen"), validateError);
        }
    }

    /**
     * Returns NIL only when the focused cell belongs to a form node that has a form block. A form
     * node without one yields the "form currently unavailable" message, and no selection, no
     * focused cell, or a root or folder node yields "please choose a form".
     */
    private Data validateSelection() {
        final LNTreeTableSelection selection = getSelection();
        if ((selection != null) && (selection.getFocusedCell() != null)) {
            final FormChooserNode node = getFocusedNode(selection);
            if ((node != null) && (node.getType() == FormChooserNode.FORM_TYPE)) {
                if (!node.hasFormBlock()) {
                    return (Data) UIText.DE("Das gewählte Formular ist zurzeit nicht verfügbar!");
                } else {
                    return (Data) UIText.NIL;
                }
            } else {
                return (Data) UIText.DE("Bitte wählen Sie ein Formular!");
            }
        } else {
            return (Data) UIText.DE("Bitte wählen Sie ein Formular!");
        }
    }

    private LNTreeTableSelection getSelection() {
        return treeTable.getSelectionModel().getSelection();
    }

    private FormChooserNode getFocusedNode(LNTreeTableSelection selection) {
        return (FormChooserNode)selection.getFocusedCell().getNode();
    }

    /**
     * Creates the chooser and opens the OK/Cancel dialog with commitSelection as its commit step.
     * Afterwards it builds the result from the dialog's cancel flag plus the stored form block,
     * which is null unless commitSelection accepted a selection.
     */
    public static ResultMap<String> showDialog(XComponent parent, UIContext context, FormChooserContext formChooserContext) {

        FormChooserDialogCreator dialogCreator = new FormChooserDialogCreator(formChooserContext);

        XOKCancelDialog dialog = ((OKCancelDialogBuilder) (Object) ((OKCancelDialogBuilder) (Object) ((OKCancelDialogBuilder) (Object) ((OKCancelDialogBuilder) (Object) DialogBuilder.forOKCancel(context)
                .owner(parent.getXWindowOrNull())).content(dialogCreator.contentPanel))
                .title((Data) UIText.DE("Neues Formular")))
                .onCommit(dialogCreator::commitSelection)).create();

        dialog.show();
        ResultMap<String> result = new ResultMap<>(dialog.isCanceled());
        result.set("selectedFormBlockData", dialogCreator.getSelectedFormBlock());
        return result;
    }

}
