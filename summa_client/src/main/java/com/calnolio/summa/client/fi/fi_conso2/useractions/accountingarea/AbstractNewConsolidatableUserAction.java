/*
 * Base for client actions that create a consolidatable element under a parent tree node. Running
 * the action calls doExecute(true, false). This shows the new-element dialog, stores the entered
 * name and attributes in dialogValues, then runs the servlet call that the subclass returns from
 * getServletRunnable. The runnable reads its arguments back through getDialogValueFor, so the
 * dialog step must store them before the call is made. On a NameAlreadyInUse error, doExecute
 * calls itself again with new flags. Other server errors are shown to the user.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessRunnable;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNewConsolidatableUserAction extends ClientUserAction {
	private final TreeDataNode parentNode;
	/**
	 * Holds the dialog results under the name and attribute keys between the dialog and the
	 * servlet call; a retry reuses them.
	 */
	private final Map<String, Object> dialogValues;
	/**
	 * Passed to the new-element dialog as its type text.
	 */
	private final Data typeText;

	protected AbstractNewConsolidatableUserAction(UIContext uiContext, @NotNull Data name, @NotNull Symbol icons, TreeDataNode parentNode, @NotNull Data typeText) {
		super(uiContext, name, icons);
		this.dialogValues = new HashMap<>();
		this.parentNode = parentNode;
		this.typeText = typeText;
	}

	protected abstract boolean isForceNameApplicable();

	/**
	 * showDialog asks for the name and attributes first. forceName is passed on to the servlet
	 * call and is true only after the user confirms overwriting an existing name.
	 */
	protected void doExecute(boolean showDialog, boolean forceName){
		if(showDialog) {
			// Null on the first run; after a name clash it prefills the dialog with the attributes
			// entered before.
			Map<String, String> attributeValueMap = (Map<String, String> ) getDialogValueFor(getConsolidatableAttributesKey());
			ResultMap result = new AbstractNewElementOKCancelDialogCreator.Builder()
					.setUiContext(getUIContext())
					.setTypeText(typeText)
					.setAttributableDimensionType(AttributableDimensionType.CONSOLIDATIONUNITS)
					.setHelpIDDelegate(() -> null)
					.setAttributeValueMap(attributeValueMap).createAndShow();
			if (result.wasDialogCanceled()) {
				return;
			}
			// Both results are stored before the call, because getServletRunnable builds its
			// request from dialogValues.
			setDialogKeyAndValue(getConsolidatableNameKey(), result.get("newElementName"));
			setDialogKeyAndValue(getConsolidatableAttributesKey(), result.get("attributeValueMap"));
		}
		// These asserts are checked only when assertions are enabled; otherwise a missing value
		// reaches the servlet call as null.
		assert getDialogValueFor(getConsolidatableNameKey()) != null;
		assert(getDialogValueFor(getConsolidatableAttributesKey()) != null);
		try {
			getServletRunnable(forceName).run();
		} catch (ServerAccessException e) {
			// "Yes" resends with forceName true and no dialog. "No" reopens the dialog if it was
			// shown this time, and else ends the action.
			if (Util.equals(e.getErrorCode(), "NameAlreadyInUse")) {
				boolean overwriteExisting = LNOptionPane.showYesNoDialog(getUIContext().getUiContainer(), getName(), LNException.getMessageDataFrom(e));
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

	protected abstract ServerAccessRunnable getServletRunnable(boolean forceName) throws ServerAccessException;

	protected final void setDialogKeyAndValue(String key, Object value) {
		dialogValues.put(key, value);
	}

	/**
	 * Returns null for a key that has never been stored.
	 */
	public Object getDialogValueFor(String key) {
		return dialogValues.get(key);
	}

	protected final TreeDataNode getParent() {
		return parentNode;
	}

	/**
	 * Each triggered action starts with the dialog shown and without forcing the name.
	 */
	protected void doExecute(ActionEvent e) {
		doExecute(true, false);
	}

	final protected String getConsolidatableNameKey() {
		return "consolidatableName";
	}

	final public String getConsolidatableAttributesKey() {
		return "consolidatableAttributes";
	}

}
