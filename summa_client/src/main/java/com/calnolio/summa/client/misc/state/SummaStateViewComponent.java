/*
 * State view component for the Summa client that uses the combined Sarah and Summa state types and
 * opens its dialogs through SummaShowStateDialogUserAction.
 */
package com.calnolio.summa.client.misc.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.sarah.client.state.ShowStateDialogAction;
import com.calnolio.sarah.client.state.StateViewComponent;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.shared.StateType;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class SummaStateViewComponent extends StateViewComponent {
	
	public SummaStateViewComponent(UIContainer uiContainer) {
		super(uiContainer);
	}

	@Override
	protected StateTypeInterface[] getStateKeys() {
		return StateType.getSarahAndSummaStates();
	}

	/**
	 * The action gets the container's UI context, this component as its parent and the selected
	 * tree node as the state source object.
	 */
	@Override
	protected ShowStateDialogAction createShowStateDialogAction(@NotNull Symbol symbol, TreeDataNode selectedNode) {
		return new SummaShowStateDialogUserAction(getUIContainer().getUIContext(), symbol, this, selectedNode);
	}
}
