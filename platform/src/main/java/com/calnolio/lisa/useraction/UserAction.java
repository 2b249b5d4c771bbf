package com.calnolio.lisa.useraction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNKeyStroke;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * An action the user can start from a menu, a toolbar or a shortcut. It runs only while it is
 * enabled and access to it is permitted.
 */
public abstract class UserAction extends AbstractAction {

	private Data<?> name = Text.NIL;
	private Data<?> tooltip = Text.NIL;
	private Symbol symbol;
	private LNKeyStroke accelerator;
	private int accelerationType = JComponent.UNDEFINED_CONDITION;
	private HelpID helpID;
	private boolean accessPermitted = true;
	private boolean visible = true;
	private boolean checkBox;
	private boolean selected;
	private boolean displayTextOnButton;

	protected UserAction(Data<?> name) {
		setName(name);
	}

	protected UserAction(Data<?> name, Symbol symbol) {
		this(name);
		setSymbol(symbol);
	}

	protected abstract void execute(ActionEvent e);

	/**
	 * Runs the action at once if it is enabled and permitted. A check box action sees its old
	 * selection while it runs and is toggled afterwards.
	 */
	public void executeNow(ActionEvent e) {
		if (isEnabled()) {
			execute(e);
			if (checkBox) {
				setSelected(!selected);
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		executeNow(e);
	}

	@Override
	public boolean isEnabled() {
		return accessPermitted && super.isEnabled();
	}

	public boolean isAccessPermitted() {
		return accessPermitted;
	}

	public void setAccessPermitted(boolean accessPermitted) {
		boolean oldEnabled = isEnabled();
		this.accessPermitted = accessPermitted;
		firePropertyChange("enabled", oldEnabled, isEnabled());
	}

	/** An invisible action is left out of menus. */
	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** A check box action is shown with a check mark that tells whether it is selected. */
	public boolean isCheckBox() {
		return checkBox;
	}

	public void setCheckBox(boolean checkBox) {
		this.checkBox = checkBox;
		putValue(Action.SELECTED_KEY, checkBox ? selected : null);
	}

	private boolean radioButton;

	/** A radio button action is shown with a round mark that tells whether it is the selected one of its group. */
	public boolean isRadioButton() {
		return radioButton;
	}

	/** Makes the action a radio button (it keeps a selected state like a check box). */
	public void setRadioButton(boolean radioButton) {
		boolean wasRadioButton = this.radioButton;
		this.radioButton = radioButton;
		setCheckBox(radioButton || (checkBox && !wasRadioButton));
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
		if (checkBox) {
			putValue(Action.SELECTED_KEY, selected);
		}
	}

	/** Whether toolbar buttons of this action show its name next to its symbol (not only as tool tip). */
	public void setDisplayTextOnButton(boolean displayTextOnButton) {
		this.displayTextOnButton = displayTextOnButton;
	}

	public boolean isDisplayTextOnButton() {
		return displayTextOnButton;
	}

	/** A toolbar button that runs this action. */
	public javax.swing.AbstractButton createToolbarButton() {
		com.calnolio.lisa.widgets.LNButton button = com.calnolio.lisa.widgets.LNButton.createToolbarButton(symbol, this);
		if (displayTextOnButton) {
			button.setText(name);
		}
		if (accelerator != null && accelerationType != JComponent.UNDEFINED_CONDITION) {
			button.getInputMap(accelerationType).put(accelerator.getKeyStroke(), "accelerator");
			button.getActionMap().put("accelerator", this);
		}
		return button;
	}

	/** A toolbar button that runs this action and shows the tool tip. */
	public javax.swing.AbstractButton createToolbarButton(Data<?> toolTip) {
		javax.swing.AbstractButton button = createToolbarButton();
		button.setToolTipText(toolTip == null || toolTip.isNIL() ? null : ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(toolTip));
		return button;
	}

	public Data<?> getName() {
		return name;
	}

	public void setName(Data<?> name) {
		this.name = name == null ? Text.NIL : name;
		putValue(Action.NAME, this.name.isNIL() ? "" : this.name.toString().replace("&_", ""));
	}

	public Data<?> getTooltip() {
		return tooltip;
	}

	public void setTooltip(Data<?> tooltip) {
		this.tooltip = tooltip == null ? Text.NIL : tooltip;
		putValue(Action.SHORT_DESCRIPTION, this.tooltip.isNIL() ? null : this.tooltip.toString());
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
		putValue(Action.SMALL_ICON, ln.base_data.IconService.get().createIcon(symbol));
	}

	public LNKeyStroke getAccelerator() {
		return accelerator;
	}

	public void setAccelerator(LNKeyStroke accelerator) {
		this.accelerator = accelerator;
		KeyStroke keyStroke = accelerator == null ? null : accelerator.getKeyStroke();
		putValue(Action.ACCELERATOR_KEY, keyStroke);
	}

	/**
	 * Where the accelerator runs the action from its toolbar buttons: the condition of their input map (e.g.
	 * JComponent.WHEN_FOCUSED, 0: while the button has the focus). Without one they take no key.
	 */
	public void setAccelerationType(int accelerationType) {
		this.accelerationType = accelerationType;
	}

	public HelpID getHelpID() {
		return helpID;
	}

	public void setHelpID(HelpID helpID) {
		this.helpID = helpID;
	}

	@Override
	public String toString() {
		return name.toString();
	}
}
