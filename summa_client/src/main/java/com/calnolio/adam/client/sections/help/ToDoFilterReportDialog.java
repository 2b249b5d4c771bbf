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
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletRequestAbortController;
import com.calnolio.sarah.client.doc.DefaultMediaDocumentSourceHyperlinkHandler;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

/**
 * UI component for showing a report of all todos below a help topic node.
 * The user can filter the todos by a search term and can also specify whether to include
 * the open todos and done todos in the report.
 */
final class ToDoFilterReportDialog extends AbstractHelpTopicNodeReportActionDialogCreator<MediaDocument, HTMLEditor> {
    /**
     * Assigned in fillConfigurationPanel; generateReport and setFilterEnabled read them, so the
     * panel must be built first.
     */
    private StringField filterTextField;
    private LNCheckBox openToDosBox;
    private LNCheckBox closedToDosBox;
    private LNRadioButton allToDosRadio;


    public static void showDialog(UIContext context, TreeDataNode currentHelpNode) {
        ToDoFilterReportDialog creator = new ToDoFilterReportDialog(context, currentHelpNode);
        DialogBuilder.forOKCancel(context)
                .title(UIText.DE("ToDos filtern"))
                .content(creator.mainPanel)
                .setSpecialUIInitialization(new DialogIdUIInitialization(DialogBoundsConfig.Type.HelpTopicNodeToDosReportAction))
                .notModal()
                .okayButtonHidden()
                .cancelButtonText(UIText.DE("Beenden (DE:Fertig)"))
                .defaultButton(creator.generateReportButton)
                .owner(context)
                .create()
                .show();
    }


    private ToDoFilterReportDialog(UIContext context, TreeDataNode currentHelpNode) {
        super(currentHelpNode, context);
    }


    @Override
    protected MediaDocument generateReport(StatusListener statusListener, ServletRequestAbortController abortController) throws ServerAccessException {
        return ServletAccess.get(AdamHelpServlet.class, abortController).readAllToDosBelowNodeMediaDocument(
                getNode().getObjectID(),
                openToDosBox.isSelected(),
                closedToDosBox.isSelected(),
                allToDosRadio.isSelected() ? "" : filterTextField.getText()
        );
    }


    @Override
    protected MediaDocumentSourceHyperlinkHandler getHyperLinkHandler() {
        // generateViewer passes this handler to the document source, so delete links in the report
        // are handled here; each call makes a new handler.
        return new ToDoDeleteLinkHandler();
    }

    @Override
    protected HTMLEditor generateViewer() {
        // The editor starts on an empty document; updateViewer swaps in each new report through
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
    protected void fillConfigurationPanel(FormPanel configurationPanel, int startRow, TreeDataNode reportNode) {
        // fields
        openToDosBox = new LNCheckBox(UIText.DE("offene ToDos"), true);
        closedToDosBox = new LNCheckBox(UIText.DE("erledigte ToDos"), true);
        // The second radio button is kept only locally; generateReport infers its state from
        // allToDosRadio because the button group keeps exactly one of the two selected.
        allToDosRadio = new LNRadioButton(UIText.DE("alle ToDos"));
        LNRadioButton onlyToDosRadio = new LNRadioButton(UIText.DE("nur ToDos, die den folgenden Suchbegriff enthalten"));
        filterTextField = new StringField();
        // Starts unusable to match the initial selection of allToDosRadio, which is set before any
        // item listener is attached.
        filterTextField.setUsable(false);

        // button group
        ButtonGroup specificToDosButtonGroup = new ButtonGroup();
        // In the shared group, selecting one radio deselects the other and both fire item events.
        // Choosing the search option fires DESELECTED on allToDosRadio and SELECTED on
        // onlyToDosRadio, so both listeners ask for enabled = true; switching back makes both ask
        // for false.
        specificToDosButtonGroup.add(allToDosRadio);
        allToDosRadio.setSelected(true);
        allToDosRadio.addItemListener(e -> setFilterEnabled(e.getStateChange() == ItemEvent.DESELECTED));
        specificToDosButtonGroup.add(onlyToDosRadio);
        onlyToDosRadio.addItemListener(e -> setFilterEnabled(e.getStateChange() == ItemEvent.SELECTED));

        // nested panel
        InnerFormPanel filterFieldPanel = new InnerFormPanel();
        HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createEmbeddedDefault(filterFieldPanel);
        layout.addFillableColumn(filterTextField, HorizontalFormFlowLayout.HORIZONTAL_FILL);
        filterFieldPanel.setBorder(FormGap.GAP_BETWEEN_HORIZONTAL_RADIO_BUTTONS.createEmptyBorder(false, true, false, false));

        // The caption sits in column 0 at startRow. Column 1 stacks the two checkboxes, the two
        // radios and the term field over rows startRow to startRow + 4, with the field filling
        // horizontally.
        configurationPanel.add(0, startRow, LNLabel.createCaption(UIText.DE("Filter:")), FormPanel.LABEL_WEST);
        configurationPanel.add(1, startRow, openToDosBox);
        configurationPanel.add(1, startRow + 1, closedToDosBox);
        configurationPanel.add(1, startRow + 2, allToDosRadio);
        configurationPanel.add(1, startRow + 3, onlyToDosRadio);
        configurationPanel.add(1, startRow + 4, filterFieldPanel, FormPanel.HORIZONTAL_FILL);

        // Minor gaps sit before the second checkbox, the second radio and the term field, visually
        // pairing each with the control above it.
        configurationPanel.setVerticalGapBefore(closedToDosBox, FormGap.MINOR_GAP);
        configurationPanel.setVerticalGapBefore(onlyToDosRadio, FormGap.MINOR_GAP);
        configurationPanel.setVerticalGapBefore(filterFieldPanel, FormGap.MINOR_GAP);
    }

    @Override
    protected LNButton createPrintButton(HTMLEditor reportEditor) {
        ActionListener printAction = e -> {
            DefaultSarahMediaDocumentSource documentSource = (DefaultSarahMediaDocumentSource) reportEditor.getDocumentSource();
            // A report without a title takes the node's navigation path text, so the PDF gets a
            // heading.
            if (documentSource.getMediaDocumentTitle().isNIL()) {
                documentSource.setMediaDocumentTitle(Text.safeValueOf(getNavigationPathText()));
            }
            new CreatePDFDocumentUserAction(new DefaultUIContext(getOwner(), getUIContext().getUiContainer()),
                    documentSource.getMediaDocumentTitle(), documentSource, CreatePDFDocumentConfig.createPrint16()).executeNow(e);
        };
        LNButton printButton = LNButton.createToolbarButton(Text.NIL, Symbol.PRINT_16, UIText.DE("Drucken"));
        printButton.addActionListener(printAction);
        return printButton;
    }


    // Private methods

    /**
     * set filter text field enabled state
     */
    private void setFilterEnabled(boolean enabled) {
        // Changes usability only when it differs. The two listeners fired by one radio switch
        // therefore cause at most one change.
        if (filterTextField.isUsable() != enabled) {
            filterTextField.setUsable(enabled);
        }
    }


    /**
     * handles hyper links with the 'deleteToDo://' prefix by deleting the todos the link refers to.
     * The link carries 'oid=' and 'mediaPartPath=' entries separated by ';'.
     */
    private final class ToDoDeleteLinkHandler extends DefaultMediaDocumentSourceHyperlinkHandler {
        private static final String DELETE_PREFIX = "deleteToDo://";
        private static final String ID_SEPARATOR = ";";
        private static final String OID_KEY = "oid=";
        private static final String PATH_KEY = "mediaPartPath=";

        @Override
        public void handleHyperlink(UIContext context, String hrefID) {
            // A null link or one without the delete prefix is handled by the default media
            // document link handling.
            if (hrefID == null || !hrefID.startsWith(DELETE_PREFIX)) {
                super.handleHyperlink(context, hrefID);
            } else {
                StringTokenizer tokens = new StringTokenizer(hrefID.substring(DELETE_PREFIX.length()), ID_SEPARATOR);
                // If the link lacks an entry, oid stays -1 or the path stays empty, and these
                // defaults are still sent for deletion. A repeated key keeps its last value, and a
                // non-numeric oid makes parseLong throw NumberFormatException out of this method.
                long oid = -1;
                String mediaPartPath = "";
                while (tokens.hasMoreTokens()) {
                    String t = tokens.nextToken();
                    if (t.startsWith(OID_KEY)) {
                        oid = Long.parseLong(t.substring(OID_KEY.length()));
                    } else if (t.startsWith(PATH_KEY)) {
                        mediaPartPath = t.substring(PATH_KEY.length());
                    }
                }

                if (deleteToDos(context, oid, mediaPartPath)) {
                    runReportTask();
                }
            }
        }

        /**
         * deletes the todos identified by the given oid and media part path while showing a please-wait dialog.
         * Returns whether the deletion succeeded.
         */
        private boolean deleteToDos(UIContext context, long oid, String mediaPartPath) {
            try {
                // This request takes no abort controller, so the user cannot cancel it the way
                // they can cancel a report request.
                ServerAccessRunnable serverAccess = () -> ServletAccess.get(AdamHelpServlet.class).deleteToDosBelowNode(oid, mediaPartPath);
                // Runs the server call while a please-wait dialog is shown; a failure reaches the
                // catch as a ServerAccessException.
                ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context,
                        UIText.DE("Bitte warten"), serverAccess);
                return true;
            } catch (ServerAccessException e) {
                // The error is shown to the user, and false is returned so the report is not
                // rerun.
                ServerAccessUIUtil.showErrorMessage(context, e);
                return false;
            }
        }
    }
}
