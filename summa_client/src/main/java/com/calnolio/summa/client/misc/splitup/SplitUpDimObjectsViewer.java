/*
 * Extends the dimension object viewer of the split-up dialog with a check box for hiding balanced
 * residual values and an optional help button. initUI lays out the list editor, a side panel
 * holding the full time hyperlink and the check box, and the help button. The check box is visible
 * only while the list editor model's consolidatable node passes isConsolidatableNode, which is
 * checked again on each property change of the model. Toggling it writes the new setting into the
 * view config, calls the supplied consumer and then enlarges the dialog.
 */
package com.calnolio.summa.client.misc.splitup;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.ShowHelpTopicUserAction;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.SwingXWindowService;
import com.calnolio.summa.client.misc.DimObjectsViewer;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationGroupTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ResidualValueTreeDataNode;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.Nullable;

/**
 * Special SUMMA DimObjectsViewer for SplitUp app
 */
public class SplitUpDimObjectsViewer extends DimObjectsViewer {

    private LNCheckBox hideCancellationCheckBox;
    private ClarkAppFrameViewConfig clarkAppFrameViewConfig;

    /**
     * The check box field is only assigned in initUI, so it must already exist when the
     * constructor body runs; its initial selection comes from the view properties.
     */
    public SplitUpDimObjectsViewer(ClarkAppFrameViewConfig clarkAppFrameViewConfig, boolean showIsAssetLiability, @Nullable List<Data<?>> allTimeLevels, boolean createNewNodeAllowed, Map<SummaKeys.Constants.Dimension, List<Object>> allowedDims,
                                   long timeLevelInterval, HelpID helpID, UIContext uiContext) {
        super(clarkAppFrameViewConfig, showIsAssetLiability, allTimeLevels, createNewNodeAllowed, allowedDims, timeLevelInterval, helpID, uiContext);
        this.clarkAppFrameViewConfig = clarkAppFrameViewConfig;
        hideCancellationCheckBox.setVisible(isConsolidatableNode(this.getListEditorModel().getConsolidatable()));
        hideCancellationCheckBox.setSelected(clarkAppFrameViewConfig.getAccountValueSplitupDialogViewProperties().isHideCancellationPostings());
    }

    /**
     * Registers a handler for check box clicks; each call adds one more handler.
     */
    public void addHideCancellationListener(Consumer<ActionEvent> onCheckBoxStateChanged) {
        this.hideCancellationCheckBox.addActionListener(e -> {
            // The updated view properties are stored back into the config before the consumer
            // runs, so the consumer already sees the new setting.
            AccountValueSplitUpDialogViewProperties updatedProperties = clarkAppFrameViewConfig.getAccountValueSplitupDialogViewProperties()
                    .setHideCancellationPosting(hideCancellationCheckBox.isSelected());
            clarkAppFrameViewConfig.setAccountValueSplitupDialogViewProperties(updatedProperties);
            onCheckBoxStateChanged.accept(e);

            // Resizing is deferred until the current event has been handled, so it runs after the
            // consumer's changes.
            SwingUtilities.invokeLater(() -> {
                // let the dialog grow to the available screen height, at least 500

                XWindow xWindow = getXWindow();
                if (!(xWindow instanceof XDialog)) {
                    return;
                }
                // Height is the screen's effective height minus the window's top y, but never
                // below 500: with height 1040 and y 300 it is 740, with y 700 it is 500.
                int newHeight = Math.max(500, SwingXWindowService.INSTANCE.getXScreenFactory().screenForXWindow(xWindow)
                        .getEffectiveBounds().height - xWindow.getLocation().y);
                XDialog xDialog = (XDialog) xWindow;
                xDialog.pack(Size.valueOf(xDialog.getWidth(), newHeight));
            });
        });
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Visibility is recomputed on any property change of the model, not only on changes of the
        // consolidatable node.
        this.listEditorModel.addPropertyChangeListener(evt -> {
            hideCancellationCheckBox.setVisible(isConsolidatableNode(this.getListEditorModel().getConsolidatable()));
        });
    }

    /**
     * Builds the form: list editor in column 0, check box panel in column 1 and, when a help id is
     * set, a help button in column 2.
     */
    @Override
    protected void initUI(int fullTimeRow) {


        InnerFormPanel checkBoxPanel = new InnerFormPanel();
        hideCancellationCheckBox = new LNCheckBox(UIText.DE(
                "Ausgeglichene Residualgrößen ausblenden"));

        FormLayout checkBoxFormLayout = FormLayout.createEmbeddedDefault(checkBoxPanel);
        // Empty panels fill rows 0 up to fullTimeRow so the hyperlink lands on row fullTimeRow;
        // the check box goes to row 3 below an empty row 2.
        for (int i = 0; i < fullTimeRow; i++) {
            checkBoxFormLayout.add(0, i, new InnerFormPanel());
        }
        checkBoxFormLayout.add(0, fullTimeRow, this.fullTimeHyperlink);
        checkBoxFormLayout.add(0, 2, new InnerFormPanel());
        checkBoxFormLayout.add(0, 3, hideCancellationCheckBox);


        // The list editor only displays the model: adding, removing, printing and moving are
        // turned off.
        ListEditor listEditor = new ListEditor(this.listEditorModel);
        listEditor.setAddAndRemoveAvailable(false);
        listEditor.setPrintAvailable(false);
        listEditor.setMoveAvailable(false);

        FormLayout formLayout = FormLayout.createEmbeddedDefault(this);
        formLayout.add(0, 0, listEditor, FormAlignment.VERTICAL_FILL);
        formLayout.add(1, 0, checkBoxPanel, FormAlignment.NORTHWEST);

        if (this.helpID != null) {
            ShowHelpTopicUserAction helpAction = new ShowHelpTopicUserAction(uiContext, helpID, false);
            helpAction.setTooltip(UIText.DE("Hilfe für dieses Element"));
            formLayout.add(2, 0, helpAction.createToolbarButton(), FormAlignment.NORTHEAST);
        }
        
        // Extra width goes to the check box panel and extra height to the list editor; column 0
        // may shrink to 10 when space is short.
        formLayout.addColumnToFillIfSpaceAvailable(checkBoxPanel);
        formLayout.addRowToFillIfSpaceAvailable(listEditor);
        formLayout.setColumnToCrunchIfNecessary(0, 10);
    }

    /**
     * A node counts when it is a residual value, a sub-total with a residual value parent or an
     * earlier consolidatable sibling, or an area reference, unit group reference or organisation
     * group with at least one consolidatable child, checked recursively. Null never counts.
     */
    private static boolean isConsolidatableNode(TreeDataNode node) {
        return node != null &&
                (node instanceof ResidualValueTreeDataNode
                        || node instanceof OrganisationSubTotalTreeDataNode && hasPrecedingConsolidatableSibling(node)
                        || node instanceof ConsolidationAreaReferenceTreeDataNode && node.getChildren().stream().anyMatch(SplitUpDimObjectsViewer::isConsolidatableNode)
                        || node instanceof ConsolidationUnitGroupReferenceTreeDataNode && node.getChildren().stream().anyMatch(SplitUpDimObjectsViewer::isConsolidatableNode)
                        || node instanceof OrganisationGroupTreeDataNode && node.getChildren().stream().anyMatch(SplitUpDimObjectsViewer::isConsolidatableNode));
    }

    private static boolean hasPrecedingConsolidatableSibling(TreeDataNode node) {
        // a sub-total counts if its parent is a residual value or if any sibling
        // before it under the same parent is consolidatable

        return node.getParent() != null && (node.getParent() instanceof ResidualValueTreeDataNode ||
                node.getParent().getChildren().stream().limit(node.getParent().getChildren().indexOf(node))
                        .anyMatch(n -> n != node && isConsolidatableNode(n)));
    }
}
