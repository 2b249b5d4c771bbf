package com.calnolio.lisa.widgets;

import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

import com.calnolio.lisa.ui.UIController;
import com.calnolio.ui_scaling.api.UIScaleContextAware;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * Push button with a label value, an optional symbol and a tooltip. Toolbar buttons are flat.
 */
public class LNButton extends JButton implements Usable, UIScaleContextAware, ln.ui_x.XComponent {

	private UIScaleContext uiScaleContext = new UIScaleContext(1.0);

	public LNButton() {
	}

	/** The scale the button is drawn in. */
	public UIScaleContext getUIScaleContext() {
		return uiScaleContext;
	}

	@Override
	public void uiScaleContextChanged(UIScaleContext context) {
		this.uiScaleContext = context;
		revalidate();
	}

	public LNButton(Data<?> text) {
		this(text, null);
	}

	public LNButton(Data<?> text, Symbol symbol) {
		LabelText.apply(this, text);
		setIcon(symbol);
	}

	/** The window the button is shown in; null while it is in none. */
	@Override
	public ln.ui_x.XWindow getXWindowOrNull() {
		return ln.ui_x.XWindow.ancestorOf(this);
	}

	/** Whether the button paints its rollover and pressed states (as tool bar buttons do). */
	public void enablePaintHandler(boolean enabled) {
		setRolloverEnabled(enabled);
		setContentAreaFilled(!enabled);
		setBorderPainted(!enabled);
	}

	public LNButton(Action action) {
		super(action);
	}

	public static LNButton createButton(Data<?> text, Symbol symbol, boolean focusable) {
		LNButton button = new LNButton(text, symbol);
		button.setFocusable(focusable);
		return button;
	}

	public static LNButton createToolbarButton(Data<?> text, Symbol symbol, Data<?> toolTip) {
		LNButton button = new LNButton(text, symbol);
		button.setToolTipText(toolTip);
		makeToolbarButton(button);
		return button;
	}

	public static LNButton createToolbarButton(Symbol symbol, Action action) {
		LNButton button = new LNButton(action);
		button.setIcon(symbol);
		if (button.getIcon() != null) {
			button.setToolTipText(button.getText());
			button.setText((String) null);
		}
		makeToolbarButton(button);
		return button;
	}

	public static LNButton createToolbarButton(Action action) {
		LNButton button = new LNButton(action);
		makeToolbarButton(button);
		return button;
	}

	static void makeToolbarButton(javax.swing.AbstractButton button) {
		showTextWithoutImage(button);
		button.setFocusable(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		button.setMargin(new Insets(2, 2, 2, 2));
		button.setRolloverEnabled(true);
	}

	/** A button whose icon draws nothing shows its text instead, or its tool tip where it has no text. */
	public static void showTextWithoutImage(javax.swing.AbstractButton button) {
		if (button.getIcon() == null || ln.base_data.IconService.isBlank(button.getIcon())) {
			button.setIcon(null);
			if (button.getText() == null || button.getText().isEmpty()) {
				button.setText(button.getToolTipText());
			}
		}
	}

	public void setText(Data<?> text) {
		LabelText.apply(this, text);
	}

	public void setIcon(Symbol symbol) {
		setIcon(LabelText.icon(symbol));
	}

	public void setToolTipText(Data<?> toolTip) {
		LabelText.applyToolTip(this, toolTip);
	}

	/**
	 * A button the focus moves to ends the edit of its window's focused field (or cell) before its action, as that move
	 * would ({@link UIController#stopEditing()}, as OK and Speichern do), so a value typed and the button clicked at once
	 * is the one the action reads; a value the field refuses goes back.
	 */
	@Override
	protected void fireActionPerformed(ActionEvent event) {
		if (isFocusable() && UIController.isInstalled()
				&& KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == SwingUtilities.getWindowAncestor(this)) {
			UIController.getInstance().stopEditing();
		}
		super.fireActionPerformed(event);
	}

	@Override
	public void setUsable(boolean usable) {
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEnabled();
	}
}
