/*
 * Shows a modal Yes/No confirmation before booking rules are taken over, and reports whether the
 * user declined. The static confirm method is the only entry point: it builds an instance, whose
 * constructor lays out a wizard icon beside a read-only HTML message inside contentPanel, and then
 * wraps that panel in an OK/Cancel dialog. The message joins a fixed introduction, a
 * scope-specific sentence from OverwriteScope and a closing question about overwriting the
 * existing configurations.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.configuration;

import static ln.base_data.i18n.UIText.DE;

import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.PhraseTokenizer;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;

import java.awt.Component;

import javax.swing.BorderFactory;

import jvm.ui_svg.resources.ImageX;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_data.geom.Size;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;

/**
 * Confirm dialog, informing the user which booking rules will be checked and asking whether the
 * existing configurations may be overwritten.
 */
final class OverwriteConfirmDialog {
    
    private final UIContext uiContext;
    
    private final LNPanel contentPanel = new LNPanel();
    private final OverwriteScope scopeType;
    
    /**
     * The Yes and No buttons map onto the dialog's OK and Cancel; whatever happens after show, the
     * result is built only from isCanceled.
     */
    static DialogResult confirm(@NotNull UIContext uiContext, @NotNull OverwriteScope scopeType, @NotNull Size preferredSize) {
        OverwriteConfirmDialog content = new OverwriteConfirmDialog(uiContext, scopeType);
        XOKCancelDialog xDialog = 
                DialogBuilder.forOKCancel(uiContext)
                    .owner(uiContext.getUiContainer().getXWindowOrNull())
                    .title(DE("Buchungsregeln übernehmen"))
                    .content(content.contentPanel)
                    .okayButtonText(DE("Ja"))
                    .cancelButtonText(DE("Nein"))
                    .preferredSize(preferredSize)
                    .create();
        
        xDialog.show();
        // cancelled implies declined here
        return new DialogResult(xDialog.isCanceled());

    }

    /**
     * Private, so instances only exist inside confirm; the layout is built here so contentPanel is
     * complete before the dialog takes it.
     */
    private OverwriteConfirmDialog(@NotNull UIContext uiContext, @NotNull OverwriteScope scopeType) {
        this.uiContext = uiContext;
        this.scopeType = scopeType;
        buildLayout();
    }

    /**
     * Puts the icon in column 0 and the message in column 1; only the message column and row take
     * extra space, so the icon stays at its natural size in the top-left corner.
     */
    private void buildLayout() {
        LNLabel iconLabel = new LNLabel(ImageX.WizardImage.getIcon());
        iconLabel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        Component messageComponent = createMessageComponent();
                
        // questionPane
        FormPanel questionPane = new FormPanel(true);
        FormLayout questionPaneLayout = FormLayout.createDefault(questionPane);
        questionPaneLayout.add(0, 0, iconLabel, FormAlignment.NORTHWEST);
        questionPaneLayout.add(1, 0, messageComponent, FormAlignment.NORTH_FILL);
        questionPaneLayout.addColumnToFillIfSpaceAvailable(1);
        questionPaneLayout.addRowToFillIfSpaceAvailable(messageComponent);
        
        // main panel layout
        FormLayout layout = FormLayout.createEmbeddedDefault(contentPanel);
        layout.add(0, 0, questionPane, FormAlignment.BOTH_FILL);
        layout.addColumnToFillIfSpaceAvailable(0);
        layout.addRowToFillIfSpaceAvailable(0);
    }

    private Component createMessageComponent() {
        MediaDocument doc = new MediaDocument();
        
        Data uiText1 = DE("Dieser Assistent konfiguriert die Überleitung auf Basis der Nebenbücher anhand der für diesen Buchungskreis und diese Datenebene festgelegten Buchungsregeln.");

        // Joins the fixed introduction and the scope sentence with a space through the "%1 %2"
        // template, so each scope uses the same introduction.
        Data uiText2 = UIText.textGlobal("%1 %2").param("%1", uiText1).param("%2", scopeType.getText()).build();
        
        // The combined text, including the scope's <c_strong> markup, becomes a paragraph through
        // PhraseTokenizer; the question below is added as plain TextContent in the normal
        // paragraph style.
        doc.addBlock(new PhraseTokenizer(uiText2).createParagraphBlock());
        doc.addBlock(new ParagraphBlock(MediaDocumentSource.ID_P_NORMAL, 
                            new TextContent(DE("Die bisher erfassten Konfigurationen werden durch diesen Assistenten überschrieben. Möchten Sie fortfahren?"))));
        SimpleMediaDocumentSource dataSource = new SimpleMediaDocumentSource();
        dataSource.setMediaDocument(doc);
        LNScrollPane messageScrollPane = LNScrollPane
                .create(new EmbeddedHTMLEditor(uiContext, dataSource, new ReadOnlyHTMLEditorConfig()));
        messageScrollPane.setViewportBorder(BorderFactory.createEmptyBorder());

        return messageScrollPane;
    }
   
    /**
     * Selects the sentence that says which payment rules with a time offset are checked: ACCOUNT
     * when their receivable or payable account equals the account being carried over, POSITION
     * when it lies below the position being carried over.
     */
    enum OverwriteScope {
        ACCOUNT(DE("Es werden dabei alle Buchungsregeln vom Typ <c_strong>Zahlung</c_strong> überprüft, in denen ein Zeitversatz definiert ist "
                + "und deren Forderungs- bzw. Verbindlichkeitskonto dem überzuleitenden Konto entspricht.")),
        POSITION(DE("Es werden dabei alle Buchungsregeln vom Typ <c_strong>Zahlung</c_strong> überprüft, in denen ein Zeitversatz definiert ist "
                + "und deren Forderungs- bzw. Verbindlichkeitskonto unterhalb der überzuleitenden Position eingeordnet ist."));

        private final UIText text;

        private OverwriteScope(UIText text) {
            this.text = text;
        }

        /**
         * @return the text
         */
        UIText getText() {
            return text;
        }
        
        
    }
}
