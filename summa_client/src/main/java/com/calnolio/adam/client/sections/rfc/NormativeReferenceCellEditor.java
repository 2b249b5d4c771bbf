/*
 * Edits a table cell holding an IdentifiableView. The ComplexDataCellEditor base drives the
 * editing and calls showDialog, which opens NormativeReferenceSearchDialog on a full-text search
 * over the referenced nodes. For painting and width the cell uses its value as is, and a null
 * value counts as empty. It also holds the two database names that InformativeReferenceCellEditor
 * accepts from clipboard URLs.
 */
package com.calnolio.adam.client.sections.rfc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.complexdata.ComplexDataCellEditor;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;
import com.calnolio.lisa.widgets.complexdata.Mode;
import com.calnolio.sarah.client.search.FullTextSearchEngine;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * LNCellEditor implementation to edit a cell containing a {@link IdentifiableView}.
 */
class NormativeReferenceCellEditor extends ComplexDataCellEditor<IdentifiableView> {
    /**
     * One hyperlink is reused for every editor component; getEditorComponent resets its text and
     * symbol each time.
     */
    private final LNHyperlink hyperlink;
    private final DetailPanelContext detailContext;
    private final List<Data> referencedNodes;
    private final Data dialogTitle;

    /**
     * Compared with the db parameter of an internal URL in
     * InformativeReferenceCellEditor.searchTarget.
     */
    static final String X_ADAM_DB = "x_adam";
    static final String LAB_ADAM_DB = "lab_adam";

    /**
     * Constructs a new NormativeReferenceCellEditor.
     *
     * @param detailContext   The DetailPanelContext where the calling command was called from.
     * @param referencedNodes The nodes to search when searching for the normative reference.
     * @param title           The title of the dialog.
     */
    NormativeReferenceCellEditor(DetailPanelContext detailContext, List<Data> referencedNodes, @NotNull Data title) {
        super(detailContext);
        this.hyperlink = new LNHyperlink();
        this.detailContext = detailContext;
        this.referencedNodes = new ArrayList<>();
        // The caller's list is copied, so later changes to it do not alter the nodes searched.
        this.referencedNodes.addAll(referencedNodes);
        // Passed on to the search dialog, which shows it in the error raised when the current
        // explorer node is chosen.
        this.dialogTitle = title;
    }

    @Override
    public boolean isStartCellEditingOnCellSelecting(Object value) {
        return false;
    }

    @Override
    public boolean isEmptyContent(Object value) {
        return value == null;
    }

    @Override
    public Object getCellPaintContent(Object value) {
        return value;
    }

    @Override
    public Object getPreferredWidthContent(Object value) {
        return value;
    }

    @Override
    public JComponent getEditorComponent(Object value) {
        // Anything other than an IdentifiableView, null included, yields no editor component.
        if (!(value instanceof IdentifiableView)) {
            return null;
        }

        IdentifiableView normativeReference = (IdentifiableView) value;

        hyperlink.setText(normativeReference.getNameData());
        hyperlink.setSymbol(normativeReference.getSymbol());

        return hyperlink;
    }

    @Override
    protected ComplexDataResult<IdentifiableView> showDialog(UIContext context, @NotNull Data title, Mode mode,
                                                             boolean deleteButtonVisible,
                                                             IdentifiableView initialValue) {
        // A new FullTextSearchEngine is created for each dialog.
        return NormativeReferenceSearchDialog.showDialog(context,
                new FullTextSearchEngine(context), referencedNodes, detailContext, dialogTitle, initialValue);
    }

    @Override
    protected IdentifiableView getValidContent(Object value) {
        return null;
    }
}
