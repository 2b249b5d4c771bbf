/*
 * Builds and shows an information dialog whose body is a tabbed pane. It holds a general tab with
 * the given form panel and, only for the DOM information dialog type, a documentation tab for an
 * optional help topic. The constructor creates the panels and lays them out, while the static
 * showDialog passes the creator's main panel, title and dialog type to an OK-only dialog builder.
 * The documentation panel is activated when the dialog is shown and deactivated when it closes.
 */
package com.calnolio.summa.client.sections.script.dialogs;

import com.calnolio.common.dom.script.elements.HelpTopicDescriptionElementWrapper;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig.Type;
import com.calnolio.lisa.help.HelpTopic;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.service.xwindowservice.swing.DialogIdUIInitialization;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.summa.client.sections.script.panels.DOMInformationPanel;
import com.calnolio.summa.client.sections.script.panels.DocumentationPanel;

import java.awt.Dimension;

import javax.swing.JComponent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InformationDialogCreator {

    private final DefaultLNTabbedPaneModel tabbedPaneModel;
    private final LNTabbedPane tabbedPane;
    private final FormPanel contentPanel;
    @Nullable
    private DocumentationPanel documentationPanel;
    private final Type dialogType;
    private final LNPanel mainPanel = new LNPanel();
    private Data title;

    public static void showDialog(final Type type, final UIContext context, final PanelModel model, final String typeKey,
            final String checksumKey, final String sharedKey, final String path,
            @Nullable final HelpTopicDescriptionElementWrapper topic, final boolean modal) {
        showDialog(context, 
                new InformationDialogCreator(type, context, model, typeKey, checksumKey, sharedKey, path, topic), modal);
    }
    
    /**
     * The dialog is modal unless modal is false, and the cancel button is hidden, leaving only the
     * OK button.
     */
    public static void showDialog(final UIContext context, final InformationDialogCreator creator, final boolean modal) {
        final OKCancelDialogBuilder builder = DialogBuilder.forOKCancel(context)
                .owner(context)
                .setSpecialUIInitialization(new DialogIdUIInitialization(creator.dialogType))
                .content(creator.mainPanel)
                .cancelButtonHidden()
                .onShow(creator::activateDocumentationAndRun)
                .onClose(creator::deactivateDocumentation)
                .title(creator.title);

        if (!modal) {
            builder.notModal();
        }

        builder.create().show();
    }

    public InformationDialogCreator(final Type type, final UIContext context, final PanelModel model, final String typeKey,
            final String checksumKey, final String sharedKey, final String path,
            @Nullable final HelpTopicDescriptionElementWrapper topic) {
        this(type, context,
                new DOMInformationPanel(UIText.DE("Allgemein"), typeKey, checksumKey, sharedKey, path, model), topic);
    }

    /**
     * The fields are assigned before buildLayout runs because it reads contentPanel,
     * documentationPanel and dialogType; the topic is used only when the type is
     * DOMInformationDialog.
     */
    protected InformationDialogCreator(final Type type, final UIContext context, final FormPanel content,
            @Nullable final HelpTopic<?> topic) {
        this.tabbedPaneModel = new DefaultLNTabbedPaneModel();
        this.tabbedPane = new LNTabbedPane(tabbedPaneModel, 1);
        this.title = UIText.DE("Informationen");
        this.dialogType = type;
        this.documentationPanel = type == Type.DOMInformationDialog
                ? new DocumentationPanel(context.getUiContainer().getXWindow(), context, UIText.DE("Dokumentation"),
                        topic)
                : null;
        this.contentPanel = content;

        mainPanel.setPreferredSize(new Dimension(800, 600));
        buildLayout();
    }
    
    /**
     * Appends a tab after those added by the constructor, so a subclass's extra tabs follow the
     * general tab and, if present, the documentation tab.
     */
    protected final void addAdditionalTab(final JComponent component, @NotNull final Data title) {
        tabbedPaneModel.addTab(component, title);
    }

    /**
     * Given to the builder's onShow hook: the documentation panel, if any, is activated first,
     * then the supplied callback runs.
     */
    private void activateDocumentationAndRun(@NotNull final Runnable callback) {
        if (documentationPanel != null) {
            documentationPanel.activate();
        }
        callback.run();
    }

    private void deactivateDocumentation() {
        if (documentationPanel != null) {
            documentationPanel.deactivate();
        }
    }

    private void buildLayout() {
        //main tab
        tabbedPaneModel.addTab(contentPanel, UIText.DE("Allgemein"));
        // Uses the same type test as the constructor, so documentationPanel is non-null whenever
        // this tab is added.
        if (dialogType == Type.DOMInformationDialog) {
            tabbedPaneModel.addTab(documentationPanel, UIText.DE("Dokumentation"));
        }
        //compose form layout
        FormLayout layout = FormLayout.createEmbeddedDefault(mainPanel);
        layout.add(0, 0, tabbedPane, FormLayout.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }
}
