/*
 * Asks the user for a non-blank rich-text justification in a modal OK/Cancel dialog and returns it
 * to the caller. showDialog creates an instance, whose constructor lays out a prompt label above
 * an editable HTML editor. It registers commitDocument as the commit hook, shows the dialog, and
 * wraps the canceled flag and the stored document in a GenericResult. On commit, validatedDocument
 * turns the editor content into a MediaDocument, and commitDocument lets the commit proceed only
 * when that text is not blank. The document field is the state shared between the commit hook and
 * the result built in showDialog.
 */
package com.calnolio.adam.client.sections.employee.panels;

import com.calnolio.lisa.doc.editor.EditableHTMLEditor;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.tree.DefaultSarahHTMLEditorConfig;
import com.calnolio.sarah.client.tree.DefaultSarahMediaDocumentSource;

import java.awt.Dimension;
import java.util.Optional;

import ln.base_data.i18n.UIText;
import ln.ui_x.XComponent;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dialog that holds a FormPanel with a message and an editor.
 * {@link #showDialog(XComponent, UIContext)} should be the entry point as it creates, shows and delivers a result.
 * The {@link MediaDocument} must not be blank to be valid.
 **/
final class JustificationDialog {

    /**
     * Minimum width of the prompt label and minimum height of the editor, in pixels; the other
     * dimension of each is passed as -1.
     */
    private static final int LABEL_WIDTH = 700;
    private static final int EDITOR_HEIGHT = 150;


    /**
     * Only the window of the given component is used, as the dialog owner; the Optional is empty
     * whenever no commit stored a non-blank document.
     */
    @NotNull
    static GenericResult<Optional<MediaDocument>> showDialog(@NotNull final XComponent builder, @NotNull final UIContext context) {
        final JustificationDialog dialog = new JustificationDialog(context);
        final XOKCancelDialog result = DialogBuilder.forOKCancel(context).owner(builder.getXWindow()).content(dialog.form).title(UIText.DE("Begründung")).onCommit(dialog::commitDocument).create();
        result.show();
        // isCanceled and document are read as soon as show() returns.
        return new GenericResult<>(result.isCanceled(), Optional.ofNullable(dialog.document));
    }

    /**
     * Used as the dialog content and as the anchor for finding the dialog that parents the error
     * message.
     */
    @NotNull
    private final FormPanel form = new FormPanel();

    @NotNull
    private final EditableHTMLEditor editor;

    /**
     * Written by every commit attempt, so a blank attempt resets it to null.
     */
    @Nullable
    private MediaDocument document = null;


    /**
     * The label goes in row 0 and fills horizontally; the editor goes in row 1 and fills both
     * ways; column 0 takes any spare width.
     */
    private JustificationDialog(@NotNull final UIContext context) {
        final MultiLineLabel label = new MultiLineLabel(UIText.DE("Bitte gib eine Begründung für die Unterschrift in Vertretung des TeamL an."));
        label.setMinimumSize(new Dimension(LABEL_WIDTH, -1));

        editor = new EditableHTMLEditor(context, new DefaultSarahMediaDocumentSource(), new DefaultSarahHTMLEditorConfig());
        editor.setMinimumSize(new Dimension(-1, EDITOR_HEIGHT));
        editor.setUsable(true);

        form.add(0, 0, label, FormAlignment.HORIZONTAL_FILL);
        form.add(0, 1, editor, FormAlignment.BOTH_FILL);
        form.addColToFillIfSpaceAvailable(0);
    }

    /**
     * ok is the dialog's continuation for the commit; returning without running it leaves the
     * dialog as it is, so the user can correct the text.
     */
    private void commitDocument(@NotNull final Runnable ok) {
        document = validatedDocument();
        if (document == null) return;
        ok.run();
    }

    private MediaDocument validatedDocument() {
        final MediaDocument doc = editor.getHTMLEditor().getHTMLEditorDocument().createMediaDocument(false);
        // Blank text is rejected with a message and gives null.
        if (doc.getText().trim().isEmpty()) {
            LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(form), UIText.DE("Hinweis"), UIText.DE("Du musst eine Begründung angeben."));
            return null;
        }

        return doc;
    }
}
