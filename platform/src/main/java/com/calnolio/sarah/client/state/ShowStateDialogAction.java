/*
 * Builds and shows a dialog that browses one state folder taken from the shared state data model.
 * A subclass supplies the ordered state types. doExecute picks the folder, wraps it in the private
 * StateTreeDataModel, wires that model into an explorer/detail section and registers it as a
 * listener on the state model. The detail panel resolves each node's section class by name when
 * the node is shown. The close callback deselects the section and removes the listener, undoing
 * what opening registered; until then StateTreeDataModel re-reads its folder on the event thread
 * after each change.
 */
package com.calnolio.sarah.client.state;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDetailPanelController;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.locale.UILocaleNameSupport;
import com.calnolio.lisa.panelwidgets.DefaultExplorerDetailSectionDialogCreator;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.client.view.ExplorerTreeViewModel;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.XComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a state in a dialog: the folder of the state with its entries, each with the section it names. The source
 * is the node of the state shown.
 */
public abstract class ShowStateDialogAction extends ClientUserAction {

	/**
	 * Used only to find the window the dialog is opened over.
	 */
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

	/**
	 * Opens the dialog: the explorer shows the folder of the chosen state (or, without one, of the first state type)
	 * with its entries, the detail panel the section each node names (e.g. a planned action's, which can remove it).
	 * The explorer follows the state data model while the dialog is open.
	 */
	@Override
	protected void doExecute(ActionEvent event) {
		MapDataModel<StateTypeInterface, TreeDataNode> stateModel = DataModelAccess.get(StateDataModelGenerator.class);
		// Only a StateFolderTreeDataNode selects the state. Any other source, including null,
		// falls back to the first entry of getStateKeys(), so that array must then be non-empty or
		// the index throws.
		StateTypeInterface stateType = stateSourceObject instanceof StateFolderTreeDataNode
				? ((StateFolderTreeDataNode) stateSourceObject).getStateType() : getStateKeys()[0];
		TreeDataNode folder = stateModel.get(stateType);
		// Without a folder for the type the action ends silently: no dialog opens and no listener
		// is added.
		if (folder == null) {
			return;
		}
		StateTreeDataModel treeModel = new StateTreeDataModel(stateModel, stateType, folder);
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(new SectionGeneratorConfig(getUIContext().getXWindow(),
				getUIContext().getUiContainer(), getUIContext().getAppFrameViewConfig()), new UILocaleNameSupport(getName()));
		ExplorerTreeViewModel viewModel = new ExplorerTreeViewModel(treeModel, section.getExplorerContext());
		section.getExplorer().setFormatModel(new NodeFormatModel());
		// The same view model serves the explorer both as view model and as control model.
		section.getExplorer().setViewModel(viewModel);
		section.getExplorer().setControlModel(viewModel);
		section.setDetailPanelController(new AbstractDetailPanelController() {
			@Override
			public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object node) {
				// A folder node and an identifiable state node each name their own section class.
				// Any other node yields null and so an empty list, and the detail panel then shows
				// no section for it.
				String name = node instanceof StateFolderTreeDataNode ? ((StateFolderTreeDataNode) node).getDPSectionClassName()
						: node instanceof IdentifiableStateTreeDataNode ? ((IdentifiableStateTreeDataNode) node).getDPSectionClassName() : null;
				if (name == null) {
					return Collections.emptyList();
				}
				try {
					// The class is loaded and initialized through this class's loader. asSubclass
					// throws a ClassCastException if the named class is not a DPSection.
					return Collections.singletonList(Class.forName(name, true, ShowStateDialogAction.class.getClassLoader()).asSubclass(DPSection.class));
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException("the state section " + name + " is missing", e);
				}
			}
		});
		// The listener is registered only once everything is built. Its one removal is the onClose
		// callback, so a dialog that is never closed keeps it registered.
		DataModelAccess.addDataModelListener(stateModel, treeModel);
		section.selected();
		// The folder root becomes the current node right after selection, so the dialog opens with
		// the folder's own section shown.
		section.getExplorer().setCurrentExplorerNode(section.getExplorer().getTreePath(folder), 0);
		// The dialog has no cancel button and a preferred size of 900 by 500.
		DefaultExplorerDetailSectionDialogCreator.newBuilder(parent.getXWindowOrNull(), getUIContext(), getName()).setSection(section)
				.setPreferredSize(900, 500).cancelButtonHidden().onClose(() -> {
					section.deselected();
					DataModelAccess.removeDataModelListener(stateModel, treeModel);
				}).createAndShow();
	}

	/** The tree of one state: its folder, replaced whenever the state data model sends the state anew. */
	private static final class StateTreeDataModel extends TreeDataModel implements DataModelListener {

		private static final long serialVersionUID = 1L;

		/**
		 * Being transient, this field is not serialized and would be null in a deserialized copy.
		 */
		private final transient MapDataModel<StateTypeInterface, TreeDataNode> stateModel;
		private final StateTypeInterface stateType;

		StateTreeDataModel(@NotNull MapDataModel<StateTypeInterface, TreeDataNode> stateModel, @NotNull StateTypeInterface stateType,
				@NotNull TreeDataNode folder) {
			super(null, folder);
			this.stateModel = stateModel;
			this.stateType = stateType;
		}

		@Override
		public void dataModelChanged(DataModelEvent event) {
			// Changes may be reported off the event thread, so the root is swapped on it. The
			// folder is read again when the task runs; if it is gone by then, the tree keeps its
			// old root and no event is forwarded.
			SwingUtilities.invokeLater(() -> {
				TreeDataNode folder = stateModel.get(stateType);
				if (folder != null) {
					setRoot(folder);
					fireEvent(event);
				}
			});
		}
	}
}
