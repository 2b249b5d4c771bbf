/*
 * Reports the outcome of copying apps into a new statement. The public method opens a modal dialog
 * with only an OK button, and only when the container lists updated or omitted apps. Its content
 * is a read-only HTML view of a document with one section for each non-empty list.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.consolidatedstatement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.shared.container.AppCopyContainer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_data.geom.Size;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

public final class ConsolidatedStatementUtil {

    /**
     * Holds static helpers only, so it has no instances.
     */
    private ConsolidatedStatementUtil() {
    }

    public static void displayAppCopyResultIfNecessary(UIContext uiContext, AppCopyContainer container, UIText title) {
        // With both lists empty nothing is shown; otherwise the dialog is at least 400 by 200.
        if (!container.getUpdatedApps().isEmpty() || !container.getOmittedApps().isEmpty()) {
            DialogBuilder.forOKCancel(uiContext)
                .cancelButtonHidden()
                .owner(uiContext.getXWindow())
                .title((Data) title)
                .content(createAppCopyContent(uiContext, container))
                .modal(true)
                .minimumSizeFunction(dialog -> Size.valueOf(400, 200))
                .create()
                .show();
        }
    }

    @NotNull
    private static InnerFormPanel createAppCopyContent(UIContext uiContext, AppCopyContainer container) {
        SimpleMediaDocumentSource documentSource = new SimpleMediaDocumentSource();
        MediaDocument mediaDocument = new MediaDocument();

        if (!container.getUpdatedApps().isEmpty()) {
            // Tells the user these apps were updated, that their UI and calculation logic may have
            // changed, and that they should be checked before the next run.
            mediaDocument.addBlock(new ParagraphBlock(new TextContent(
                (Data) UIText.DE("Einige Apps wurden aktualisiert. Die Benutzeroberfläche und Berechnungslogik haben sich möglicherweise geändert."))));
            mediaDocument.addBlock(new ParagraphBlock(new TextContent((Data) UIText.DE("Bitte überprüfen Sie vor der nächsten Ausführung folgende Apps:"))));
            ListBlock listBlock = new ListBlock(false);
            for (IdentifiableView updatedApp : container.getUpdatedApps()) {
                listBlock.addBullet(new ListBulletBlock(updatedApp.getNameData()));
            }
            mediaDocument.addBlock(listBlock);
        }

        if (!container.getOmittedApps().isEmpty()) {
            // Says these apps could not be copied because their blueprints are outdated and no
            // current ones exist.
            mediaDocument.addBlock(new ParagraphBlock(new TextContent(
                (Data) UIText.DE("Die folgenden Apps konnten nicht kopiert werden, da ihre Baupläne veraltet sind und keine aktuellen Baupläne existieren."))));
            ListBlock listBlock = new ListBlock(false);
            for (IdentifiableView omittedApp : container.getOmittedApps()) {
                listBlock.addBullet(new ListBulletBlock(omittedApp.getNameData()));
            }
            mediaDocument.addBlock(listBlock);
        }

        // The document is set on the source before the editor is built over it.
        documentSource.setMediaDocument(mediaDocument);
        EmbeddedHTMLEditor htmlEditor = new EmbeddedHTMLEditor(uiContext, documentSource, new ReadOnlyHTMLEditorConfig());

        InnerFormPanel content = new InnerFormPanel();
        VerticalFormFlowLayout.createEmbeddedDefault(content)
            .addFillableRow(htmlEditor);
        return content;
    }

}
