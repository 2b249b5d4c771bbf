/*
 * Builds a non-modal dialog that shows several report panels as tabs. showDialog creates an
 * instance, which registers each panel as a tab, places the tab pane in the content panel and has
 * each panel build its own layout. It then wraps that content in an OK dialog with the cancel
 * button hidden and shows it.
 */
package com.calnolio.summa.client.developuseractions.supportuseractions.businesseventdiffview;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;

public final class DiffViewDialogCreator {

    private final DefaultLNTabbedPaneModel tabModel = new DefaultLNTabbedPaneModel();

    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabModel, 1);

    private final List<DiffViewReportFormPanel> panels = new ArrayList<>();

    private final FormPanel content = new FormPanel(true);

    public static void showDialog(UIContext uiContext, @NotNull Data titleText, DiffViewReportFormPanel... panels){
        DiffViewDialogCreator dialogCreator = new DiffViewDialogCreator(panels);
        OKCancelDialogBuilder builder = ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) ((OKCancelDialogBuilder) DialogBuilder.forOKCancel(uiContext).
                owner(uiContext)).
                content(dialogCreator.content)).
                cancelButtonHidden().
                notModal()).
                title(titleText));
        builder.create().show();
    }

    /**
     * Tabs are added before layoutDialog, which then calls buildLayout once on each panel; the
     * order of the panels passed in is the tab order.
     */
    private DiffViewDialogCreator(DiffViewReportFormPanel... panels) {
        this.panels.addAll(Arrays.asList(panels));
        addTabs();
        layoutDialog();
    }

    private void layoutDialog(){
        content.add(0, 0, tabbedPane, FormLayout.BOTH_FILL);

        // The tab pane takes both spare height and spare width of the content panel.
        content.addRowToFillIfSpaceAvailable(tabbedPane);
        content.addColToFillIfSpaceAvailable(tabbedPane);

        for(DiffViewReportFormPanel tab : panels){
            tab.buildLayout();
        }
        // Preferred size of the whole content, 1250 wide and 800 high.
        content.setPreferredSize(new Dimension(1250, 800));
    }



    private void addTab(DiffViewReportFormPanel panel){
        tabModel.addTab(panel, panel.getTitle(), Symbol.NIL);
    }

    private void addTabs(){
        for(DiffViewReportFormPanel tab : panels){
            addTab(tab);
        }
    }

}
