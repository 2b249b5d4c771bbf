/*
 * Builds the content tab of an online documentation node, which holds a tip-of-the-day book
 * chooser bound to the section model and an editable list of help books whose cells are edited
 * with a second book chooser. initDPSection creates both choosers and the list model from the
 * parent section's model. It must therefore run before activate, deactivate and initUI, which
 * would otherwise meet null choosers.
 */
package com.calnolio.summa.client.sections.publishing;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.SimplePanelModelListEditorModel;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class OnlineDocumentationNodeContentDPSectionTab extends DPSectionTab {
    private final ListEditor helpBookEditor = new ListEditor();
    private PublishingNodeChooser tipChooser;
    private PublishingNodeChooser bookChooser;

    public OnlineDocumentationNodeContentDPSectionTab(@NotNull Data title) {
        super(title);
    }

    protected void initDPSection(DPSection parentDPSection) {
        DPSectionModel dpSectionModel = parentDPSection.getDPSectionModel();
        // The tip chooser is bound to the model key onlineDocTOTD, while bookChooser gets no model
        // and only serves as the cell editor of the book list.
        tipChooser = new PublishingNodeChooser(PublishingNodeChooser.PublishingNodeType.Book, dpSectionModel, "onlineDocTOTD");
        bookChooser = new PublishingNodeChooser(PublishingNodeChooser.PublishingNodeType.Book);
        // The format is cloned so that setting the cell editor leaves the shared factory format
        // unchanged.
        LNCellFormat mlCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        mlCellFormat.setCellEditor(bookChooser);
        SimplePanelModelListEditorModel helpBookEditorModel = new SimplePanelModelListEditorModel(dpSectionModel,
                "onlineDocBookList", UIText.DE("Buch"), mlCellFormat, new LNTableCellType("onlineHelpBook"));
        helpBookEditor.setModel(helpBookEditorModel);
        helpBookEditor.setMoveAvailable(false);
    }

    protected void activate() {
        // Both item lists are reloaded on every activation rather than once at init, and only
        // tipChooser takes part in activate and deactivate.
        bookChooser.updateItemList();
        tipChooser.updateItemList();
        tipChooser.activate();
    }

    protected void deactivate() {
        tipChooser.deactivate();
    }

    @Override
    public void setUsable(boolean usable) {
        super.setUsable(usable);
        helpBookEditor.setUsable(usable);
    }

    protected void initUI() {
        FormLayout formLayout = getFormLayout();

        formLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Tipp des Tages:")), FormAlignment.LABEL_WEST);
        formLayout.add(1, 0, tipChooser, FormAlignment.HORIZONTAL_FILL);
        // Unlike the other caption this one is aligned north-west, so it sits at the top of the
        // taller list editor row.
        formLayout.add(0, 1, LNLabel.createCaption(UIText.DE("Online-Hilfe:")), FormAlignment.NORTHWEST);
        formLayout.add(1, 1, helpBookEditor, FormAlignment.HORIZONTAL_FILL);

        formLayout.addColumnToFillIfSpaceAvailable(1);
    }

}
