/*
 * A chooser panel holding one combo box that is built from the model and gets the chooser's own
 * chosen-value property.
 */
package ln.ui_visual.control.chooser.itemchooser;

import ln.base_data.text.Identifier;
import ln.ui_node.control.chooser.item.ItemComboBox;
import ln.ui_visual.control.chooser.ChooserBase;

import org.jetbrains.annotations.NotNull;

/**
 * A visual for choosing one item of a list.
 */
public class ItemChooser<T> extends ChooserBase<T> {

	private final SimpleItemChooserModel<T> model;

	public ItemChooser(@NotNull Identifier identifier, @NotNull SimpleItemChooserModel<T> model) {
		// The start value is read from the model before the field is assigned, because the super
		// call must come first.
		super(identifier, model.getInitialValue());
		this.model = model;
		// The icon function is the graphic access's getIcon, so only nodes whose graphic is an
		// ImageVisual get an icon.
		add(new ItemComboBox<>(model, propChosenValue(), model.getGraphicAccess()::getIcon));
	}

	@NotNull
	public SimpleItemChooserModel<T> getModel() {
		return model;
	}
}
