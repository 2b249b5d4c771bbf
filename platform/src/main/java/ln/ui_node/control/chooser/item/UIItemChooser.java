/*
 * UI node wrapping an item combo box without icons. Its chosen-value property starts at the
 * model's initial value and then follows the box's selection both ways.
 */
package ln.ui_node.control.chooser.item;

import ln.base_binding.object.SimpleObjectProperty;
import ln.ui_node.UINode;

import org.jetbrains.annotations.NotNull;

/**
 * A UI node for choosing one item of a list.
 */
public class UIItemChooser<T> extends UINode {

	private final ItemChooserModel<T> model;
	private final SimpleObjectProperty<T> chosenValue;

	private UIItemChooser(@NotNull ItemChooserModel<T> model) {
		this.model = model;
		// The initial value is read only once, here; later changes to what the model reports don't
		// reach the property.
		this.chosenValue = new SimpleObjectProperty<>(model.getInitialValue());
		add(new ItemComboBox<>(model, chosenValue, null));
	}

	@NotNull
	public static <T> UIItemChooser<T> create(@NotNull ItemChooserModel<T> model) {
		return new UIItemChooser<>(model);
	}

	@NotNull
	public ItemChooserModel<T> getModel() {
		return model;
	}

	/** The chosen item; null for none. */
	@NotNull
	public SimpleObjectProperty<T> propChosenValue() {
		return chosenValue;
	}
}
