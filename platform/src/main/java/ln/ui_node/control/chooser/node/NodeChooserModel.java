package ln.ui_node.control.chooser.node;

import java.util.function.Function;

import ln.base_binding.bool.W_ObservableBoolean;
import ln.ui_node.control.access.ParentAccess;
import ln.ui_node.control.menu.ContextMenuAccess;

import org.jetbrains.annotations.NotNull;

/**
 * The model of a UI node chooser.
 */
public interface NodeChooserModel<T> extends NodeTreeSource<T> {

	/** True while nodes are being expanded. */
	@NotNull
	W_ObservableBoolean propExpansionIsRunning();

	@NotNull
	ParentAccess<T> getParentAccess();

	@NotNull
	ContextMenuAccess<T> getContextMenuAccess();

	@NotNull
	Function<T, NodeChooserGridCellContentSupplier<T>> cellContentSupplierFunction();
}
