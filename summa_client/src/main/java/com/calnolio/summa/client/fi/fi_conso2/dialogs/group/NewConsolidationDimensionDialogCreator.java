/*
 * Shows a list-editor dialog for entering consolidation-dimension names as plain strings.
 * showDialog optionally preloads an existing list, shows the OK/Cancel dialog, and returns the
 * cancel flag together with the creator's input list. Each entry is edited in a StringField and is
 * valid only if it is non-blank after trimming.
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

public final class NewConsolidationDimensionDialogCreator extends NewMultipleElementDialogCreator<String> {
	
	public static GenericResult<List<String>> showDialog(@NotNull final UIContext uiContext, @Nullable List<String> oldDimensionsList)
	{
		final NewConsolidationDimensionDialogCreator list = new NewConsolidationDimensionDialogCreator(uiContext);
		// A null list leaves the inherited initial input as it is.
		if(oldDimensionsList != null) {
			list.setInputList(oldDimensionsList);
		}
		final XOKCancelDialog dialog = list.getBuilder(uiContext).create();
		dialog.show();
		// The input list is returned even when the dialog was canceled, so callers must check the
		// flag.
		return new GenericResult<>(dialog.isCanceled(), list.getInputList());
	}

	private NewConsolidationDimensionDialogCreator(UIContext uiContext)
	{
		super(uiContext, ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION.getLabelName());
	}
	
	@Override
	protected LNCellEditor createCellEditor() {
		return new StringField();
	}
	
    @NotNull
	@Override
    protected Data getListEditorLabelText()
    {
    	return UIText.DE("Name:");
    }

	@Override
	protected boolean isValueValid(Object value) {
		// Whitespace-only or empty strings trim to null and are rejected; a non-String value
		// throws ClassCastException.
		return StringUtil.trimToNull(((String)value)) != null;
	}

	@Nullable
	@Override
	public HelpID getHelpID() {
		return null;
	}

}
