/*
 * Defines the create-script dialog by filling in the hooks of a generic create dialog that offers
 * two choices: start from an empty script or base the new script on a chosen file. The embedded
 * file name editor is limited by the script file filter. This class supplies the accepted
 * extension, the error text, the radio button labels, the icon label and the help ID, while the
 * base class runs the dialog.
 */
package com.calnolio.summa.client.sections.script.dialogs;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.LNFileNameEditor;
import com.calnolio.sarah.client.dialogs.AbstractCreateOKCancelDialogCreator;

import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CreateScriptDialogCreator extends AbstractCreateOKCancelDialogCreator {

    /**
     * Builds a fresh creator for the given context and lets the base class show it, returning the
     * result map the base class collects.
     */
    public static ResultMap<String> showDialog(final UIContext context) {
        return AbstractCreateOKCancelDialogCreator.showDialog(context, new CreateScriptDialogCreator(context));
    }

    public CreateScriptDialogCreator(final UIContext context) {
        super(context, LNFileNameEditor.createOpenFileNameEditorEmbedded(
                UIText.DE("Skript-Datei w\u00e4hlen"), UIText.DE("Skript-Datei w\u00e4hlen"),
                LisaFileSupport.SCRIPT_FILE_FILTER));
    }

    /**
     * Adds no entries of its own, so the returned map holds only what the base class puts in.
     */
    @Override
    protected void updateResultMap(@NotNull final ResultMap<String> resultMap) {
        // nothing to do
    }

    @Nullable
    @Override
    public HelpID getHelpID() {
        return HelpID.create("CreateScriptDialog");
    }

    @NotNull
    @Override
    protected Data getEmptyRBText() {
        return UIText.DE("Leeres Skript");
    }
    
    @NotNull
    @Override
    protected Data getBasedOnFileRBText() {
        return UIText.DE("Auf Basis einer Skriptdatei");
    }

    @NotNull
    @Override
    protected List<String> getFileExtensions() {
        return Collections.singletonList(".lnscript");
    }

    @NotNull
    @Override
    protected Data getFileErrorMessage() {
        return UIText.DE("Bitte w\u00e4hlen Sie eine LNSCRIPT-Datei!");
    }

    @NotNull
    @Override
    protected Data getIconTextLabel() {
        return UIText.DE("Skript");
    }
}
