package com.calnolio.sarah.client.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.UIContainer;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Shows one button per state type the state data model holds, in rows of three: green while the state is fine, red while it holds errors. A
 * click opens the dialog with the entries of the state. Follows the state data model while it is
 * shown.
 */
public abstract class StateViewComponent extends LNPanel implements DataModelListener, XComponent {

	private final UIContainer uiContainer;
	private MapDataModel<StateTypeInterface, TreeDataNode> stateModel;

	protected StateViewComponent(@NotNull UIContainer uiContainer) {
		super(new GridLayout(0, 3, 2, 0));
		this.uiContainer = uiContainer;
		setOpaque(false);
	}

	@NotNull
	protected UIContainer getUIContainer() {
		return uiContainer;
	}

	@Override
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}

	/** The state types shown, in order. */
	protected abstract StateTypeInterface[] getStateKeys();

	/** The action showing the entries of the state. */
	protected abstract ShowStateDialogAction createShowStateDialogAction(@NotNull Symbol symbol, TreeDataNode selectedNode);

	@Override
	public void addNotify() {
		super.addNotify();
		if (stateModel == null) {
			stateModel = DataModelAccess.get(StateDataModelGenerator.class);
			DataModelAccess.addDataModelListener(stateModel, this);
		}
		refresh();
	}

	@Override
	public void removeNotify() {
		if (stateModel != null) {
			DataModelAccess.removeDataModelListener(stateModel, this);
			stateModel = null;
		}
		super.removeNotify();
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
		SwingUtilities.invokeLater(this::refresh);
	}

	/** Builds the buttons anew from the current states. */
	protected void refresh() {
		removeAll();
		if (stateModel != null) {
			for (StateTypeInterface stateType : getStateKeys()) {
				TreeDataNode state = stateModel.get(stateType);
				if (state == null) {
					// the model shows no such state (e.g. not by this licence)
					continue;
				}
				boolean error = state instanceof StateFolderTreeDataNode && ((StateFolderTreeDataNode) state).isErrorState();
				Symbol symbol = error ? Symbol.ERROR_16 : Symbol.OK_16;
				JButton button = new JButton(ln.base_data.IconService.get().createIcon(symbol));
				button.setToolTipText(DisplayDataFormatContextManager.toDisplayString(
						error ? stateType.createErrorStateHeadline() : stateType.createOkStateHeadline()));
				if (button.getIcon() == null || ln.base_data.IconService.isBlank(button.getIcon())) {
					// without an image the button shows the state's name, in red or green
					button.setIcon(null);
					button.setText(DisplayDataFormatContextManager.toDisplayString(stateType.getFolderName()));
					button.setForeground(error ? java.awt.Color.RED.darker() : new java.awt.Color(0, 128, 0));
					button.setHorizontalAlignment(JButton.LEFT);
				}
				button.setBorderPainted(false);
				button.setContentAreaFilled(false);
				button.addActionListener(e -> createShowStateDialogAction(symbol, state).executeNow(e));
				add(button);
			}
		}
		revalidate();
		repaint();
	}
}
