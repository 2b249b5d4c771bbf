/*
 * An immutable pair of a display name and a node chooser model of any element type;
 * TabbedNodeChooser makes one tab from each pair.
 */
package ln.ui_visual.control.chooser.nodechooser;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A visual node chooser model with the name of its tab.
 */
public final class NamedNodeChooserVisualModel {

	private final NameData<?> name;
	/**
	 * The wildcard lets models of different element types share one list; TabbedNodeChooser casts
	 * each one back.
	 */
	private final NodeChooserVisualModel<?> model;

	public NamedNodeChooserVisualModel(@NotNull NameData<?> name, @NotNull NodeChooserVisualModel<?> model) {
		this.name = name;
		this.model = model;
	}

	@NotNull
	public NameData<?> getName() {
		return name;
	}

	@NotNull
	public NodeChooserVisualModel<?> getModel() {
		return model;
	}
}
