/*
 * Process-wide singleton that hands out one NodeFactory. The factory builds node choosers over
 * given models and, where an identifier is supplied, sets it as the Swing component name so the
 * node can be found by that name.
 */
package ln.ui_node;

import java.util.List;

import ln.base_data.text.Identifier;
import ln.ui_node.control.chooser.node.NamedNodeChooserModel;
import ln.ui_node.control.chooser.node.NodeChooserModel;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.chooser.node.tabbed.UITabbedNodeChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the factory of UI nodes.
 */
public final class UINodeService {

	private static final UINodeService INSTANCE = new UINodeService();

	/**
	 * Created along with the eagerly built INSTANCE, so every caller of get() shares this factory.
	 */
	private final NodeFactory nodeFactory = new NodeFactory();

	private UINodeService() {
	}

	@NotNull
	public static UINodeService get() {
		return INSTANCE;
	}

	@NotNull
	public NodeFactory getNodeFactory() {
		return nodeFactory;
	}

	/**
	 * Makes UI nodes; the identifier (may be null) names the node.
	 */
	public static final class NodeFactory {

		private NodeFactory() {
		}

		@NotNull
		public <T> UINodeChooser<T> newNodeChooser(@Nullable Identifier id, @NotNull NodeChooserModel<T> model) {
			return named(new UINodeChooser<>(model), id);
		}

		@NotNull
		public <T> UITabbedNodeChooser<T> newTabbedNodeChooser(@Nullable Identifier id, @NotNull List<NamedNodeChooserModel<T>> models) {
			return named(new UITabbedNodeChooser<>(models), id);
		}

		private static <N extends UINode> N named(N node, @Nullable Identifier id) {
			// Null and NIL identifiers leave the component name unset, keeping Swing's default.
			if (id != null && !id.isNIL()) {
				node.setName(id.toString());
			}
			return node;
		}
	}
}
