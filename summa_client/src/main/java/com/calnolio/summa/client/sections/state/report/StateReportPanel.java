/*
 * Swing panel that renders a StateReportPanelModel: from top to bottom a bold headline, a table of
 * the state node's children, a read-only HTML document and an action link. It registers as model
 * listener in its constructor and, in stateChanged, refreshes content and visibility each time the
 * model changes, hiding every part whose value is absent. Links inside the document are resolved
 * to navigation points and opened through the UI context, while links in the children table select
 * the matching child in the default explorer.
 */
package com.calnolio.summa.client.sections.state.report;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.section.explorer.ExplorerViewModel;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.HyperlinkHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.summa.shared.FinancialNavigationPoint;
import com.calnolio.summa.shared.StateType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import ln.base_data.Data;
import ln.base_util.Util;

import org.apache.commons.lang.StringUtils;

public class StateReportPanel extends InnerFormPanel implements StateReportPanelModel.StateChangeListener {
    private final StateReportPanelModel model;
    private final UIContext context;

    private final MultiLineLabel headlineLabel = new MultiLineLabel();
    private final SimpleTableReportViewer reportViewer = new SimpleTableReportViewer();
    private final LNHyperlink hyperlink = new LNHyperlink();
    private final SimpleMediaDocumentSource documentSource =new SimpleMediaDocumentSource();

    private final boolean scrollable;
    /**
     * Either the scroll pane or the editor itself, so visibility and layout act on whichever
     * component wraps the document.
     */
    private JComponent contentComponent;
    private EmbeddedHTMLEditor htmlEditor;

    /**
     * Reads the action from the model at click time, so the link runs the action of the node shown
     * now; the link is only visible when that action is non-null.
     */
    private final ActionListener hyperlinkListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            UserAction action = (UserAction) model.getValue(StateReportPanelModel.HYPERLINK_KEY);
            action.actionPerformed(e);
        }
    };

    private final MediaDocumentSourceHyperlinkHandler hyperlinkHandler = new MediaDocumentSourceHyperlinkHandler() {
        public void handleHyperlink(UIContext uiContext, String reference) {
            NavigationPoint navpoint;

            // Only plain digit strings count as object IDs; a reference such as -5 or any text
            // reference is passed unchanged to the access bridge.
            if (StringUtils.isNumeric(reference)) {
                long targetObjectID = Long.parseLong(reference);
                // For statistic model assignment states the number is a section object ID, opened
                // as a financial navigation point labelled with the state node's name; all other
                // states wrap it in an internal URL first.
                if (model.getStateNode().getStateType() == StateType.StatisticModelAssignments) {
                    navpoint = new FinancialNavigationPoint(TreeSectionClass.createSectionKey(targetObjectID),
                        model.getStateNode().getNameData());
                } else {
                    InternalURL internalurl = InternalURL.create(Long.parseLong(reference));
                    navpoint = getAccessBridge().loadNavigationPoint(uiContext, internalurl.toString());
                }
            }
            else {
                navpoint = getAccessBridge().loadNavigationPoint(uiContext, reference);
            }
            uiContext.navigateTo(navpoint);
        }

        public boolean isHyperlinkNavigationAvailable() {
            return true;
        }
    };

    public StateReportPanel(StateReportPanelModel model, UIContext context){
        this(model, context, true);
    }

    public StateReportPanel(StateReportPanelModel model, UIContext context, boolean scrollable) {
        super();

        this.model = model;
        this.context = context;
        this.scrollable = scrollable;

        // buildLayout has to run before stateChanged, which uses contentComponent and htmlEditor,
        // both created only there.
        buildLayout();

        model.addListener(this);
        // Renders the model's current values once, so a model filled before the panel existed is
        // shown right away.
        stateChanged();
    }

    public void stateChanged() {
        Data headline = (Data) model.getValue(StateReportPanelModel.HEADLINE_KEY);
        // The model's reset stores NIL rather than null as headline, so that marker is what hides
        // the label.
        headlineLabel.setVisible(!headline.isNIL());
        if (!headline.isNIL()) {
            headlineLabel.setText(headline);
        }

        SimpleTableReport report = (SimpleTableReport) model.getValue(StateReportPanelModel.CHILDREN_REPORT_KEY);
        reportViewer.setVisible(report != null);
        if (report != null) {
            reportViewer.setSimpleTable(report);
        }

        // the button panel is only shown for the printable document
        boolean showControls = false;
        // A plain document takes priority; only when it is absent is the printable one shown, and
        // only that one gets the button panel.
        MediaDocument document = (MediaDocument) model.getValue(StateReportPanelModel.MEDIA_DOCUMENT_KEY);
        if (document == null){
            document = (MediaDocument) model.getValue(StateReportPanelModel.PRINTABLE_MEDIA_DOCUMENT_KEY);
            showControls = true;
        }

        contentComponent.setVisible(document != null);
        if (document != null) {
            documentSource.setMediaDocument(document);
            htmlEditor.setShowButtonPanel(showControls);
            // Validation is queued on the event dispatch thread to run after the current event, so
            // the layout is redone once the new document and visibility changes are in place.
            SwingUtilities.invokeLater(new Runnable() {
                
                @Override
                public void run() {
                    validate();
                }
            });
        }

        UserAction action = (UserAction) model.getValue(StateReportPanelModel.HYPERLINK_KEY);
        hyperlink.setVisible(action != null);
        if (action != null) {
            hyperlink.setText(action.getName());
        }
    }

    private void buildLayout() {
        documentSource.setHyperlinkHandler(hyperlinkHandler);
        htmlEditor = new EmbeddedHTMLEditor(context, documentSource, new ReadOnlyHTMLEditorConfig());

        if (scrollable) {
            LNScrollPane scrollPane = LNScrollPane.create();
            scrollPane.setViewportView(htmlEditor);
            scrollPane.setViewportBorder(null);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            // The vertical scroll bar gets a 10-unit empty border and, like the viewport, is made
            // non-opaque so the panel background shows through.
            scrollPane.getVerticalScrollBar().setBorder(BorderFactory.getDefaultBorderFactory().createEmptyBorder(0, 10, 0, 0));
            scrollPane.getVerticalScrollBar().setOpaque(false);

            contentComponent = scrollPane;
        }
        else {
            contentComponent = htmlEditor;
        }

        headlineLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);

        FormLayout layout = FormLayout.createDefault(this);
        layout.add(0, 0, headlineLabel, FormLayout.HORIZONTAL_FILL);
        layout.add(0, 1, reportViewer, FormLayout.HORIZONTAL_FILL);
        layout.add(0, 2, contentComponent, FormLayout.BOTH_FILL);
        layout.add(0, 3, hyperlink, FormLayout.WEST);
        // Column 0 takes spare width; the table and document rows, each given the value 20, are
        // the rows marked for crunching when space runs short.
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.setRowToCrunchIfNecessary(reportViewer, 20);
        layout.setRowToCrunchIfNecessary(contentComponent, 20);

        hyperlink.addActionListener(hyperlinkListener);

        reportViewer.setHyperlinkHandler(new HyperlinkHandler() {
            public void handleHyperlink(String reference) {
                navigateToReference(reference);
            }
        });
    }

    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    /**
     * Runs later on the event dispatch thread. The reference is a child's object ID as text; that
     * child is looked up under the current state node, its path up to the explorer root is built
     * and the explorer selects it.
     */
    private void navigateToReference(final String reference){
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                long targetObjID = Long.parseLong(reference);
                EDSContext edscontext = (EDSContext) context;
                Explorer explorer = edscontext.getDefaultExplorerDetailSection().getExplorer();
                
                IdentifiableStateTreeDataNode statenode = model.getStateNode();
                TreeDataNode treeDataNode = statenode.getChildForObjectID(targetObjID);
                TreePath treepath = buildTreePath(explorer.getViewModel(), treeDataNode);
                explorer.setCurrentExplorerNode(treepath, 0);
            }
        });
    }

    /**
     * Recurses through getParent until a node equals the view model's root, then appends each node
     * on the way back, giving a path such as root, area, child.
     */
    private TreePath buildTreePath(ExplorerViewModel model, Object currentNode) {
        if (Util.equals(currentNode, model.getRoot())) {
            return new TreePath(currentNode);
        }
        else {
            TreePath parentPath = buildTreePath(model, model.getParent(currentNode));
            return parentPath.pathByAddingChild(currentNode);
        }
    }
}
