package com.calnolio.lisa.widgets;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.panelwidgets.PanelModel;

import java.beans.PropertyChangeListener;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A link to the object under a key of a panel model: it shows the object's text (and symbol) and navigates to the
 * object's navigation point when clicked. While active it follows changes of the value.
 */
public class NavigatablePanelHyperlink<T> extends LNHyperlink {

	private final DetailPanelContext<?> context;
	private final Function<? super T, ? extends Data> textFunction;
	private final Function<? super T, ? extends Symbol> symbolFunction;
	private final Function<? super T, ? extends NavigationPoint> navigationPointFunction;
	private PanelModel model;
	private String key;
	private boolean active;
	private final PropertyChangeListener valueListener = e -> showValue();

	/**
	 * @param textFunction            the text shown for the object
	 * @param symbolFunction          the symbol shown for the object; may give null for none
	 * @param navigationPointFunction where a click navigates to; may give null for nowhere
	 */
	public NavigatablePanelHyperlink(@NotNull DetailPanelContext<?> context, @NotNull Function<? super T, ? extends Data> textFunction,
			@NotNull Function<? super T, ? extends Symbol> symbolFunction,
			@NotNull Function<? super T, ? extends NavigationPoint> navigationPointFunction) {
		super(Text.NIL);
		this.context = context;
		this.textFunction = textFunction;
		this.symbolFunction = symbolFunction;
		this.navigationPointFunction = navigationPointFunction;
		addActionListener(e -> navigate());
	}

	/**
	 * A link showing the name and symbol of the object (for an object that is no identifiable view, its text and no
	 * symbol).
	 */
	public NavigatablePanelHyperlink(@NotNull DetailPanelContext<?> context,
			@NotNull Function<? super T, ? extends NavigationPoint> navigationPointFunction) {
		this(context, NavigatablePanelHyperlink::nameOf, NavigatablePanelHyperlink::symbolOf, navigationPointFunction);
	}

	private static Data nameOf(Object value) {
		return value instanceof com.calnolio.identifiable.shared.datamodel.IdentifiableView
				? ((com.calnolio.identifiable.shared.datamodel.IdentifiableView) value).getNameData() : Text.safeValueOf(String.valueOf(value));
	}

	@Nullable
	private static Symbol symbolOf(Object value) {
		return value instanceof com.calnolio.identifiable.shared.datamodel.IdentifiableView
				? ((com.calnolio.identifiable.shared.datamodel.IdentifiableView) value).getSymbol() : null;
	}

	/** Shows the object under the key of the model. */
	@Override
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		boolean wasActive = active;
		deactivate();
		this.model = model;
		this.key = key;
		if (wasActive) {
			activate();
		}
		showValue();
	}

	public void activate() {
		if (!active && model != null) {
			active = true;
			model.getPropertyChangeFacade().addPropertyChangeListener(key, valueListener);
			showValue();
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			model.getPropertyChangeFacade().removePropertyChangeListener(key, valueListener);
		}
	}

	@Nullable
	@SuppressWarnings("unchecked")
	private T value() {
		return model == null ? null : (T) model.get(key);
	}

	private void showValue() {
		T value = value();
		Data text = value == null ? null : textFunction.apply(value);
		setText(text == null ? Text.NIL : text);
		Symbol symbol = value == null ? null : symbolFunction.apply(value);
		setIcon(symbol == null || symbol.isNIL() ? null : ln.base_data.IconService.get().createIcon(symbol));
	}

	private void navigate() {
		T value = value();
		NavigationPoint point = value == null ? null : navigationPointFunction.apply(value);
		if (point != null) {
			context.navigateTo(point);
		}
	}
}
