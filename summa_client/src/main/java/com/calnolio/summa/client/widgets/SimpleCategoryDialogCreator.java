/*
 * Builds a modal OK/Cancel dialog whose content is a list editor over the entries of one simple
 * category. On OK, commit first checks the editor model for missing entries and lists them in an
 * error message. If none are missing, it sends the whole list to the server behind a please-wait
 * dialog. The dialog's OK callback runs only after that update has succeeded.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.adam.shared.communication.servlet.imdb.SimpleCategoryServlet;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.TextBlock;
import ln.ui_data.geom.Size;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Creates modal dialogs for simple categories. The dialog contains a {@link ListEditor} with instances of {@link SimpleCategoryListEditorModel}.
 */
public final class SimpleCategoryDialogCreator
{
    /**
     * Field initializers run before the constructor body, so formPanel and listEditor already
     * exist when initLayout adds one to the other.
     */
    private final FormPanel formPanel = new FormPanel(true);

    private final UIContext context;
    private final SimpleCategories categories;
    private final ListEditor listEditor = new ListEditor();
    /**
     * Created from the category in the constructor. It feeds the list editor, the missing-entries
     * check and the list sent to the server.
     */
    private final SimpleCategoryListEditorModel listEditorModel;

    /**
     * Creates a modal dialog for a simple category. The dialog contains a {@link ListEditor} with instances of {@link SimpleCategoryListEditorModel}.
     */
    public static void showDialog(@NotNull UIContext context, @NotNull SimpleCategories categories, Size minimumUISize)
    {
        // The creator instance is reachable only through the dialog content and the commit method
        // reference, so each call to showDialog gets fresh editor state.
        SimpleCategoryDialogCreator creator = new SimpleCategoryDialogCreator(context, categories);
        DialogBuilder.forOKCancel(context)
                .owner(context)
                .content(creator.formPanel)
                .title(categories.getDisplayName())
                .minimumSize(minimumUISize.width, minimumUISize.height)
                .onCommit(creator::commit)
                .create()
                .show();
    }

    private SimpleCategoryDialogCreator(@NotNull UIContext context, @NotNull SimpleCategories simpleCategory)
    {
        this.context = context;
        this.categories = simpleCategory;
        this.listEditorModel = new SimpleCategoryListEditorModel(simpleCategory);

        // initLayout must come after listEditorModel is assigned, because it hands that model to
        // the editor.
        initLayout();
    }

    private void initLayout()
    {
        listEditor.setModel(listEditorModel);
        formPanel.add(0, 0, listEditor, FormPanel.HORIZONTAL_FILL);
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private void commit(final Runnable okButtonCallback)
    {
        if (listEditorModel.hasMissingEntries())
        {
            // The missing entries are joined with newlines into the %1 parameter, so each one
            // appears on its own line below the prompt.
            LNOptionPane.showErrorMessage(LNSwingUtilities.getXDialogAncestor(formPanel),
                    UIText.DE("Fehlende Daten"), UITextBlock.textDE("Bitte tragen Sie folgende Daten nach:\n%1").param("%1", UITextBlockGlobalBuilder.join(listEditorModel.getMissingEntries(), TextBlock.valueOf("\n"))).build());
            return;
        }

        try
        {
            ServerAccessRunnable serverAccessRunnable = () -> {
                ServletAccess.get(SimpleCategoryServlet.class).updateCategory(categories, listEditorModel.getList());
            };

            // If the server call throws a ServerAccessException, control jumps to the catch block
            // and the line after this one is skipped.
            ServerAccessUIUtil.executeServerAccessLambdaDisplayingPleaseWaitDialog(context, UIText.DE("Kategorien werden auf dem Server aktualisiert..."), serverAccessRunnable);
            okButtonCallback.run();
        }
        catch (ServerAccessException e)
        {
            // After the error is shown, the OK callback has not run, and the user's edits stay in
            // the editor.
            ServerAccessUIUtil.showErrorMessage(context, e);
        }
    }
}
