/*
 * Runs a single-selection search dialog for a normative reference and returns the choice as an
 * IdentifiableView. showDialog creates the dialog, seeds it with the current value and shows it as
 * a writable OK/Cancel dialog whose commit goes through commit. It then returns the cancel flag
 * together with getData. commit refuses the node currently shown in the explorer, and getData
 * converts the selected search result into a new view.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;
import com.calnolio.lisa.widgets.complexdata.Mode;
import com.calnolio.lisa.widgets.selectionsearch.DefaultSearchResult;
import com.calnolio.lisa.widgets.selectionsearch.SearchAndSingleSelectDialogCreator;
import com.calnolio.lisa.widgets.selectionsearch.SearchEngine;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.XOKCancelDialog;

/**
 * SearchDialog for NormativeReference.
 *
 */
class NormativeReferenceSearchDialog extends SearchAndSingleSelectDialogCreator<DefaultSearchResult> {

    /**
     * Used to find the current explorer node and as the parent of the error message.
     */
    private final DetailPanelContext sectionContext;
    private final Data errorTitle;

    /**
     * Shows the NormativeReferenceSearchDialog.
     *
     * @param context         UIContext
     * @param engine          SearchEngine
     * @param referencedNodes The nodes where the search should look into for the displayed results
     * @param sectionContext  The DetailPanelContext of the command which called the dialog
     * @param title           The error dialog title, provided by the command
     * @param initialValue    The initial value of the search
     * @return The result of the search dialog
     */
    public static ComplexDataResult<IdentifiableView> showDialog(UIContext context,
                                                                 SearchEngine<DefaultSearchResult> engine,
                                                                 List<Data> referencedNodes,
                                                                 DetailPanelContext sectionContext,
                                                                 Data title, IdentifiableView initialValue) {
        NormativeReferenceSearchDialog dialog = new NormativeReferenceSearchDialog(context, engine, referencedNodes,
                sectionContext, title);

        if (initialValue != null) {
            // Without a current value, the dialog starts without seeded data.
            dialog.setData(initialValue);
        }

        XOKCancelDialog xDialog = dialog.getBuilder(context, SEARCH_DIALOG_TITLE, Mode.WRITE, true)
                .onCommit(dialog::commit).create();
        xDialog.show();

        // getData is read after show returns, so the result holds whatever search result is
        // selected at that point.
        return new ComplexDataResult<>(xDialog.isCanceled(), dialog.getData());
    }

    private NormativeReferenceSearchDialog(UIContext context, SearchEngine<DefaultSearchResult> engine,
                                           List<Data> referencedNodes, DetailPanelContext sectionContext,
                                           Data title) {
        super(context, engine, referencedNodes, true);

        this.sectionContext = sectionContext;
        this.errorTitle = title;
    }

    public void commit(Runnable commit) {
        DefaultSearchResult result = super.getSearchResult();

        // With nothing selected, the commit proceeds without the current-node check.
        if (result == null) {
            commit.run();
            return;
        }

        // Only the result's object ID goes into the view compared with the current explorer node.
        if (new IdentifiableView(result.getObjectID()).equals(DefaultDPSectionModel
                .getCurrentExplorerNode((IdentifiableView) sectionContext.getCurrentExplorerNode()))) {
            // The commit runnable is not run here, so the dialog is not committed.
            LNOptionPane.showErrorMessage(sectionContext.getDetailPanel(), UIText.DE("Normative Referenz einfügen"),
                    errorTitle);
        } else {
            commit.run();
        }
    }

    @Override
    protected IdentifiableView getData() {
        DefaultSearchResult result = super.getSearchResult();
        if (result == null) {
            return null;
        }

        // Each call builds a new view from the object ID, name and symbol of the selected result.
        IdentifiableView view = new IdentifiableView(result.getObjectID());
        view.setNameData(result.getName());
        view.setSymbol(result.getSymbol());
        return view;
    }

    @Override
    protected void setSearchString(String searchString) {
        super.setSearchString(searchString);

        // Every new search string starts a search at once.
        startNewSearch();
    }
}
