package com.calnolio.lisa.widgets.button;

import com.calnolio.lisa.widgets.Usable;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeSupport;

import javax.swing.JRadioButton;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A radio button that reports selection changes as property {@link #SELECTION_PROPERTY}.
 */
public class LNRadioButton extends JRadioButton implements Usable, ln.ui_x.XComponent {

	public static final String SELECTION_PROPERTY = "property/selection";

	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	private final PropertyChangeFacade changeFacade = new PropertyChangeFacade(changeSupport);

	/** A radio button without text. */
	public LNRadioButton() {
		this((Data<?>) null);
	}

	public LNRadioButton(@Nullable Data<?> text) {
		super(DisplayDataFormatContextManager.toDisplayString(text));
		addItemListener(e -> {
			boolean selected = e.getStateChange() == ItemEvent.SELECTED;
			changeSupport.firePropertyChange(SELECTION_PROPERTY, !selected, selected);
		});
	}

	/** Shows the text in the user's language. */
	public void setText(@Nullable Data<?> text) {
		setText(DisplayDataFormatContextManager.toDisplayString(text));
	}

	@NotNull
	public PropertyChangeFacade getPropertyChangeFacade() {
		return changeFacade;
	}

	@Override
	public void setUsable(boolean usable) {
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEnabled();
	}

	/** Makes the radio button at least as high as the other component (e.g. a field in the same row). */
	public void setMinimumHeightLike(@org.jetbrains.annotations.NotNull java.awt.Component other) {
		int height = other.getPreferredSize().height;
		java.awt.Dimension preferred = getPreferredSize();
		setMinimumSize(new java.awt.Dimension(getMinimumSize().width, height));
		setPreferredSize(new java.awt.Dimension(preferred.width, Math.max(preferred.height, height)));
		revalidate();
	}

	/** The window the radio button is shown in, or null. */
	@Override
	public ln.ui_x.XWindow getXWindowOrNull() {
		return ln.ui_x.XWindow.ancestorOf(this);
	}
}
