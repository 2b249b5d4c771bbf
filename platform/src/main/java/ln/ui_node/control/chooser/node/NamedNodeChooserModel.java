/*
 * Immutable pairing of a node chooser model with the name that UITabbedNodeChooser shows as its
 * tab title.
 */
package ln.ui_node.control.chooser.node;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A node chooser model with the name of its tab.
 */
public final class NamedNodeChooserModel<T> {

	private final NameData<?> name;
	private final NodeChooserModel<T> model;

	public NamedNodeChooserModel(@NotNull NameData<?> name, @NotNull NodeChooserModel<T> model) {
		this.name = name;
		this.model = model;
	}

	@NotNull
	public NameData<?> getName() {
		return name;
	}

	@NotNull
	public NodeChooserModel<T> getModel() {
		return model;
	}
}
