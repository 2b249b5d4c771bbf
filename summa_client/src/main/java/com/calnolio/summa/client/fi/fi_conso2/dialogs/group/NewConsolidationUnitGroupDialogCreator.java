/*
 * Shows an OK/Cancel list-editor dialog in which the user types one name per row for new
 * consolidation unit groups, and returns the cancel flag with the resulting list of names. Rows
 * are edited with a plain StringField, and a row counts as valid only when its text is not blank.
 */
package com.calnolio.summa.client.fi.fi_conso2.dialogs.group;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.table.LNCellEditor;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.base.NewMultipleElementDialogCreator;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Dialog to create new {@link ConsolidationAreaElementMetaData#CONSOLIDATION_UNIT_GROUP Unit groups} (names) in a list editor. */
public final class NewConsolidationUnitGroupDialogCreator extends NewMultipleElementDialogCreator<String> {

    /**
     * A null inputList keeps the base class's starting list; the list is read back after show
     * returns, whether or not the dialog was cancelled.
     */
    public static GenericResult<List<String>> showDialog(UIContext uiContext, @Nullable List<String> inputList) {
        NewConsolidationUnitGroupDialogCreator dialogCreator = new NewConsolidationUnitGroupDialogCreator(uiContext);
        if (inputList != null) {
            dialogCreator.setInputList(inputList);
        }

        XOKCancelDialog dialog = dialogCreator.getBuilder(uiContext).create();
        dialog.show();

        return new GenericResult<>(dialog.isCanceled(), dialogCreator.getInputList());
    }

    private NewConsolidationUnitGroupDialogCreator(UIContext uiContext) {
        super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT_GROUP.getLabelName());
    }

    @Override
    @Nullable
    public HelpID getHelpID() {
        return null;
    }

    @Override
    protected boolean isValueValid(Object value) {
        // trimToNull maps "" and "   " to null, so blank rows fail, while " A " passes; the cast
        // assumes the editor only delivers Strings.
        return StringUtil.trimToNull((String)value) != null;
    }

    @Override
    protected LNCellEditor createCellEditor() {
        return new StringField();
    }

    @Override
    @NotNull
    protected Data getListEditorLabelText() {
        return UIText.DE("Name:");
    }
}
