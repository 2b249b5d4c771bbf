/*
 * Lets subclasses build a new-consolidatable action without giving a required role: the shorter
 * constructor fills in Text.NIL, and both pass name, icons, parent node and type text on to
 * AbstractNewConsolidatableUserAction.
 */
package com.calnolio.summa.client.fi.fi_conso2.useractions.accountingarea;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDefaultNewConsolidatableUserAction extends AbstractNewConsolidatableUserAction {

	protected AbstractDefaultNewConsolidatableUserAction(UIContext uiContext, @NotNull Data name, @NotNull Symbol icons, TreeDataNode parentNode, @NotNull Data typeText) {
		this(uiContext, name, icons, parentNode, Text.NIL, typeText);
	}

	protected AbstractDefaultNewConsolidatableUserAction(UIContext uiContext, @NotNull Data name, @NotNull Symbol icons, TreeDataNode parentNode, @NotNull Data requiredRole, @NotNull Data typeText) {
		super(uiContext, name, icons, parentNode, typeText);
	}
}
