package ln.ui_visual.control.chooser.nodechooser;

import ln.ui_node.control.chooser.node.NodeTreeSource;
import ln.ui_visual.control.access.VisualGraphicAccess;

import org.jetbrains.annotations.NotNull;

/**
 * The model of a visual node chooser: the tree and the graphics of its nodes.
 */
public interface NodeChooserVisualModel<T> extends NodeTreeSource<T> {

	@NotNull
	VisualGraphicAccess<T> getGraphicAccess();
}
