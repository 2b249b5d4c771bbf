/*
 * Creates business units or business unit groups under a parent node from a list of names entered
 * in one dialog. doExecute stores the entered names under the shared name key, then runs the
 * servlet call that getServletRunnable picks from the entity class name. If the server answers
 * NameAlreadyInUse, the user can resend with forceName set, or go back to the dialog. The parent's
 * object ID is read only when the returned runnable runs.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.fi.fi_conso2.dialogs.accountingarea.NewBusinessUnitsAndBusinessUnitGroupsDialogCreator;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNewBusinessUnitAndBusinessUnitGroupUserAction extends AbstractDefaultNewConsolidatableUserAction {

	/**
	 * Fully qualified persistent class name; it decides which servlet method getServletRunnable
	 * calls and also serves as the dialog's type text.
	 */
	private final String entityClassName;
	/**
	 * The action's display name, reused as the label data passed to the names dialog.
	 */
	private final Data consolidatableData;

	AbstractNewBusinessUnitAndBusinessUnitGroupUserAction(UIContext uiContext, @NotNull Data name, @NotNull Symbol icons, TreeDataNode parentNode, String entityClassName) {
		super(uiContext, name, icons, parentNode, Text.valueOf(entityClassName));
		this.entityClassName = entityClassName;
		this.consolidatableData = name;
	}

	@Override
	protected boolean isForceNameApplicable() {
		return true;
	}

	@Override
	protected void doExecute(boolean showDialog, boolean forceName) {
		// Names from an earlier pass, null on the first one. They prefill the dialog when it is
		// reopened after a name clash.
		List<String> consolidatableNames = (List<String>) getDialogValueFor(getConsolidatableNameKey());
		if (showDialog) {
			ResultMap result = NewBusinessUnitsAndBusinessUnitGroupsDialogCreator.
					showDialog(getUIContext(), consolidatableNames, consolidatableData);
			if (result.wasDialogCanceled()) {
				return;
			}
			// The dialog returns its list under "inputNames", and it replaces the stored names for
			// the servlet call.
			setDialogKeyAndValue(getConsolidatableNameKey(), result.get("inputNames"));
		}
		assert getDialogValueFor(getConsolidatableNameKey()) != null;
		try {
			getServletRunnable(forceName).run();
		} catch (ServerAccessException e) {
			// Example: the dialog was shown and the user answers No, so showDialogAgain is true
			// and forceName is false, which reopens the dialog. Answering Yes calls
			// doExecute(false, true), resending the same names with force.
			if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				boolean overwriteExisting = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
				// Without a dialog, answering No leaves no way to change the names, so the action
				// ends.
				if (!overwriteExisting && !showDialog) {
					return;
				}
				boolean showDialogAgain = !overwriteExisting && showDialog;
				doExecute(showDialogAgain, overwriteExisting);
			} else {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), e);
			}
		}
	}

	@Override
	protected final ServerAccessRunnable getServletRunnable(boolean forceName) {

		// The map is filled when this method is called, so the runnable sends the values stored at
		// that moment. The attribute entry is null if no attribute dialog has stored one.
		Map<String, Object> values = new HashMap<String, Object>();
		values.put("name", getDialogValueFor(getConsolidatableNameKey()));
		values.put("attributeValueMap", getDialogValueFor(getConsolidatableAttributesKey()));
		// Any entity class other than the two persistent business unit types is rejected at once,
		// before a runnable exists.
		switch (entityClassName) {
			case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup":
				return () -> ServletAccess.get(AccountingAreaServlet.class).createBusinessUnitGroup(getParent().getObjectID(), values, forceName);
			case "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit":
				return () -> ServletAccess.get(AccountingAreaServlet.class).createBusinessUnit(getParent().getObjectID(), values, forceName);
			default:
				throw new IllegalStateException("snh - unknown BusinessUnitType " + entityClassName);
		}
	}
}
