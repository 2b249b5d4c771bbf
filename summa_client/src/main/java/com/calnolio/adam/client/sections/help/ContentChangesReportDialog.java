/*
 * Builds a non-modal help dialog that asks for a start date, fetches from the help servlet a media
 * document of the help topic nodes below the current node with content changes since that date,
 * and shows it in a read-only HTML editor. The date field is created in fillConfigurationPanel and
 * read in generateReport, so the panel must be filled before a report is requested. Each date
 * change is written back to the user view config, which also supplies the field's start value, so
 * the last chosen date is offered the next time. The print button turns the shown document into a
 * PDF.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.editor.HTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentConfig;
import com.calnolio.lisa.doc.editor.actions.CreatePDFDocumentUserAction;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.DefaultUIContext;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.field.DayField;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionListener;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.ui_x.dialog.DialogBuilder;

/**
 * Dialog that allows a user to list all help topic nodes below a specified help topic node that
 * have content changes after a given date.
 */
final class ContentChangesReportDialog extends AbstractHelpTopicNodeReportActionDialogCreator<MediaDocument, HTMLEditor> {
    /**
     * Stays null until fillConfigurationPanel runs; generateReport dereferences it without a
     * check.
     */
    private DayField dateField;


    /** Shows this dialog. */
    static void showDialog(UIContext context, TreeDataNode currentHelpNode) {
        // The creator's mainPanel becomes the dialog content and its generateReportButton the
        // default button; with OK hidden, the cancel button is the only way to close.
        ContentChangesReportDialog creator = new ContentChangesReportDialog(context, currentHelpNode);
        DialogBuilder.forOKCancel(context)
            .title(UIText.DE("Inhaltliche Änderungen verfolgen"))
            .content(creator.mainPanel)
            .setSpecialUIInitialization(new DialogIdUIInitialization(DialogBoundsConfig.Type.HelpTopicNodeObserveContentChangesReportAction))
            .notModal()
            .okayButtonHidden()
            .cancelButtonText(UIText.DE("Beenden (DE:Fertig)"))
            .defaultButton(creator.generateReportButton)
            .owner(context)
            .create()
            .show();
    }


    private ContentChangesReportDialog(UIContext context, TreeDataNode currentHelpNode) {
        super(currentHelpNode, context);
    }


    @Override
    protected MediaDocument generateReport(StatusListener statusListener, ServletRequestAbortController abortController) throws ServerAccessException {
        // Commits text the user is still typing so getDate returns the date shown in the field
        // rather than the last committed one.
        dateField.commitEditing();
        // The request carries the node's object ID and the chosen date; the abort controller lets
        // a running request be cancelled.
        return ServletAccess.get(AdamHelpServlet.class, abortController)
                .readAllHelpTopicNodesChangedFromDateBelowNodeMediaDocument(getNode().getObjectID(), dateField.getDate());
    }


    @Override
    protected MediaDocumentSourceHyperlinkHandler getHyperLinkHandler() {
        return new DefaultMediaDocumentSourceHyperlinkHandler();
    }

    @Override
    protected void fillConfigurationPanel(FormPanel configurationPanel, int startRow, TreeDataNode reportNode) {
        // The start value comes from the user view config, so it reflects the date chosen the last
        // time.
        dateField = new DayField(UIController.getInstance().getUserViewConfig().getHelpTopicContentChangeReportDate());
        // Each value change is stored back in the user view config, keeping the persisted date in
        // step with the field.
        dateField.addPropertyChangeListener("value", e -> {
            if (e.getPropertyName().equals("value")) {
                Date newStartDate = dateField.getDate();
                UIController.getInstance().getUserViewConfig().setHelpTopicContentChangeReportDate(newStartDate);
            }
        });

        configurationPanel.add(0, startRow, LNLabel.createCaption(UIText.DE("Alle inhaltlichen Änderungen anzeigen ab:")),
                HorizontalFormFlowLayout.LABEL_WEST);
        configurationPanel.add(1, startRow, dateField, FormPanel.WEST);
    }

    @Override
    protected HTMLEditor generateViewer() {
        // The viewer starts with an empty MediaDocument; updateViewer later swaps the report into
        // this same source.
        DefaultSarahMediaDocumentSource docSource = new DefaultSarahMediaDocumentSource(getHyperLinkHandler(), new MediaDocument());
        HTMLEditor reportEditor = new HTMLEditor(getUIContext(), docSource, new ReadOnlyHTMLEditorConfig());
        reportEditor.setEditable(false);
        return reportEditor;
    }

    @Override
    protected void updateViewer(HTMLEditor viewer, MediaDocument reportResult) {
        // The cast holds because generateViewer creates this source type.
        DefaultSarahMediaDocumentSource mediaDocumentSource = (DefaultSarahMediaDocumentSource) viewer.getDocumentSource();
        mediaDocumentSource.setMediaDocument(reportResult);
    }

    @Override
    protected LNButton createPrintButton(HTMLEditor reportEditor) {
        ActionListener printAction = e -> {
            DefaultSarahMediaDocumentSource documentSource = (DefaultSarahMediaDocumentSource) reportEditor.getDocumentSource();
            // A report without a title takes the node's navigation path text as its title, so the
            // PDF gets a heading.
            if (documentSource.getMediaDocumentTitle().isNIL()) {
                documentSource.setMediaDocumentTitle(Text.safeValueOf(getNavigationPathText()));
            }
            // The PDF action runs in a context built from the dialog owner and the current UI
            // container.
            new CreatePDFDocumentUserAction(new DefaultUIContext(getOwner(), getUIContext().getUiContainer()),
                    documentSource.getMediaDocumentTitle(), documentSource, CreatePDFDocumentConfig.createPrint16()).executeNow(e);
        };
        LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
        printButton.addActionListener(printAction);
        return printButton;
    }
}
