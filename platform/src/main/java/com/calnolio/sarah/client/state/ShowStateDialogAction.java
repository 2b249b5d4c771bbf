package com.calnolio.sarah.client.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.MediaDocumentDialogCreator;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the states in a dialog: per state type its headline and its entries. When the source is
 * the node of one state, only that state is shown.
 */
public abstract class ShowStateDialogAction extends ClientUserAction {

	private final XComponent parent;
	@Nullable
	private final Object stateSourceObject;

	protected ShowStateDialogAction(@NotNull UIContext context, @NotNull Symbol symbol, @NotNull XComponent parent,
			@Nullable Object stateSourceObject) {
		super(context, UIText.DE("Status anzeigen"), symbol);
		this.parent = parent;
		this.stateSourceObject = stateSourceObject;
	}

	/** The state types shown, in order. */
	protected abstract StateTypeInterface[] getStateKeys();

	@Override
	protected void doExecute(ActionEvent event) {
		MapDataModel<StateTypeInterface, TreeDataNode> stateModel = DataModelAccess.get(StateDataModelGenerator.class);
		StringBuilder text = new StringBuilder();
		for (StateTypeInterface stateType : getStateKeys()) {
			TreeDataNode state = stateModel.get(stateType);
			if (stateSourceObject instanceof TreeDataNode && state != stateSourceObject) {
				continue;
			}
			boolean error = state instanceof StateFolderTreeDataNode && ((StateFolderTreeDataNode) state).isErrorState();
			text.append(DisplayDataFormatContextManager.toDisplayString(
					error ? stateType.createErrorStateHeadline() : stateType.createOkStateHeadline())).append('\n');
			for (int i = 0; state != null && i < state.getChildCount(); i++) {
				text.append("  ").append(state.getChild(i).getName()).append('\n');
			}
		}
		MediaDocumentDialogCreator.showDialog(parent.getXWindowOrNull(), getUIContext(), getName(),
				MediaDocument.fromString(text.toString(), true), 500, 300, false);
	}
}
