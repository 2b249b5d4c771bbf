/*
 * The base panel for choosers, holding the chosen value in an observable property that the
 * subclasses create their views with.
 */
package ln.ui_visual.control.chooser;

import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.text.Identifier;
import ln.ui_visual.Visual;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visual for choosing a value.
 */
public abstract class ChooserBase<V> extends Visual {

	private final SimpleObjectProperty<V> chosenValue;

	protected ChooserBase(@NotNull Identifier identifier, @Nullable V initialValue) {
		super(identifier);
		// The initial value may be null, which means nothing is chosen at the start.
		this.chosenValue = new SimpleObjectProperty<>(initialValue);
	}

	/** The chosen value; null for none. */
	@NotNull
	public final SimpleObjectProperty<V> propChosenValue() {
		// Final, so every subclass exposes this same property instance.
		return chosenValue;
	}
}
