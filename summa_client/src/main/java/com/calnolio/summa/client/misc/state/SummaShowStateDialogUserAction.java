/*
 * State-dialog action for the Summa client that uses the combined Sarah and Summa state types as
 * its keys.
 */
package com.calnolio.summa.client.misc.state;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.state.ShowStateDialogAction;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.shared.StateType;

import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;

import org.jetbrains.annotations.NotNull;

public class SummaShowStateDialogUserAction extends ShowStateDialogAction {
	public SummaShowStateDialogUserAction(UIContext context, @NotNull Symbol symbol, XComponent parent, Object stateSourceObject ) {
		super(context, symbol, parent, stateSourceObject);
	}

	/**
	 * The same key set is returned by SummaStateViewComponent.getStateKeys.
	 */
	@Override
	protected StateTypeInterface[] getStateKeys() {
		return StateType.getSarahAndSummaStates();
	}
}
