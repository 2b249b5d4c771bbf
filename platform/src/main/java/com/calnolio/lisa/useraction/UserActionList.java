package com.calnolio.lisa.useraction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import com.calnolio.lisa.widgets.LNKeyStroke;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

/**
 * An ordered list of user actions, separators and named sub lists, shown as a menu.
 */
public class UserActionList {

	/** A list that stays empty. */
	public static final UserActionList EMPTY_USER_ACTION_LIST = new UserActionList() {
		@Override
		protected void addEntry(Object entry) {
			throw new UnsupportedOperationException("the empty user action list can't be changed");
		}
	};

	private static final Object SEPARATOR = new Object();

	/** A caption line inside the menu. */
	private static final class Label {
		final Data<?> text;
		final boolean enabled;
		final Font font;

		Label(Data<?> text, boolean enabled, Font font) {
			this.text = text;
			this.enabled = enabled;
			this.font = font;
		}
	}

	private final Data<?> name;
	private Symbol symbol;
	private final LNKeyStroke accelerator;
	private final List<Object> entries = new ArrayList<>();

	public UserActionList() {
		this(Text.NIL, null, null);
	}

	public UserActionList(Data<?> name) {
		this(name, null, null);
	}

	public UserActionList(Data<?> name, LNKeyStroke accelerator) {
		this(name, null, accelerator);
	}

	public UserActionList(Data<?> name, Symbol symbol) {
		this(name, symbol, null);
	}

	private UserActionList(Data<?> name, Symbol symbol, LNKeyStroke accelerator) {
		this.name = name == null ? Text.NIL : name;
		this.symbol = symbol;
		this.accelerator = accelerator;
	}

	protected void addEntry(Object entry) {
		entries.add(entry);
	}

	public void add(UserAction action) {
		if (action != null) {
			addEntry(action);
		}
	}

	/**
	 * Adds the given list as a sub menu under its name.
	 */
	public void addChildren(UserActionList subList) {
		if (subList != null) {
			addEntry(subList);
		}
	}

	public void addAll(Collection<? extends UserAction> actions) {
		for (UserAction action : actions) {
			add(action);
		}
	}

	/**
	 * Adds the entries of the given list to this one (not as a sub menu).
	 */
	public void addAll(UserActionList other) {
		if (other != null) {
			for (Object entry : other.entries) {
				addEntry(entry);
			}
		}
	}

	/** Adds a caption line. */
	public void addLabel(Data<?> text) {
		addLabel(text, false, null);
	}

	/**
	 * @param enabled whether the caption is drawn as enabled
	 * @param font    the caption's font; null for the menu's
	 */
	public void addLabel(Data<?> text, boolean enabled, Font font) {
		addEntry(new Label(text, enabled, font));
	}

	/**
	 * Runs the consumer on every action (also in sub menus) the filter accepts.
	 */
	public void applyToActions(Predicate<UserAction> filter, Consumer<UserAction> consumer) {
		for (Object entry : entries) {
			if (entry instanceof UserActionList) {
				((UserActionList) entry).applyToActions(filter, consumer);
			} else if (entry instanceof UserAction && filter.test((UserAction) entry)) {
				consumer.accept((UserAction) entry);
			}
		}
	}

	/**
	 * True when no action (also in sub menus) is both visible and enabled.
	 */
	public boolean isAllInvisibleOrDisabled() {
		for (Object entry : entries) {
			if (entry instanceof UserActionList && !((UserActionList) entry).isAllInvisibleOrDisabled()) {
				return false;
			}
			if (entry instanceof UserAction && ((UserAction) entry).isVisible() && ((UserAction) entry).isEnabled()) {
				return false;
			}
		}
		return true;
	}

	public void setSymbol(Symbol symbol) {
		this.symbol = symbol;
	}

	/**
	 * Adds a separator unless the list is empty or already ends with one.
	 */
	public void addSeparator() {
		if (!entries.isEmpty() && entries.get(entries.size() - 1) != SEPARATOR) {
			addEntry(SEPARATOR);
		}
	}

	/**
	 * The actions of this list, without separators and sub lists.
	 */
	public List<UserAction> getUserActions() {
		List<UserAction> result = new ArrayList<>();
		for (Object entry : entries) {
			if (entry instanceof UserAction) {
				result.add((UserAction) entry);
			}
		}
		return Collections.unmodifiableList(result);
	}

	public UserAction get(int index) {
		return getUserActions().get(index);
	}

	public int size() {
		return getUserActions().size();
	}

	/**
	 * True when the list holds neither actions nor non-empty sub lists.
	 */
	public boolean isEmpty() {
		for (Object entry : entries) {
			if (entry instanceof UserAction || entry instanceof UserActionList && !((UserActionList) entry).isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public Data<?> getName() {
		return name;
	}

	public Symbol getSymbol() {
		return symbol;
	}

	public LNKeyStroke getAccelerator() {
		return accelerator;
	}

	/** A popup menu of the actions, for showing at the invoker. */
	public JPopupMenu createPopupMenu(java.awt.Component invoker) {
		JPopupMenu menu = createPopupMenu();
		menu.setInvoker(invoker);
		return menu;
	}

	public JPopupMenu createPopupMenu() {
		JPopupMenu menu = new JPopupMenu();
		for (JComponent item : createMenuItems()) {
			if (item == null) {
				menu.addSeparator();
			} else {
				menu.add(item);
			}
		}
		return menu;
	}

	public JMenu createMenu() {
		JMenu menu = new JMenu(name.toString().replace("&_", ""));
		if (symbol != null && !symbol.isNIL()) {
			menu.setIcon(ln.base_data.IconService.get().createIcon(symbol));
		}
		for (JComponent item : createMenuItems()) {
			if (item == null) {
				menu.addSeparator();
			} else {
				menu.add(item);
			}
		}
		return menu;
	}

	/**
	 * The menu items, null for a separator; trailing separators and empty sub lists are left out.
	 */
	private List<JComponent> createMenuItems() {
		List<JComponent> items = new ArrayList<>();
		for (Object entry : entries) {
			if (entry == SEPARATOR) {
				if (!items.isEmpty() && items.get(items.size() - 1) != null) {
					items.add(null);
				}
			} else if (entry instanceof UserActionList) {
				if (!((UserActionList) entry).isEmpty()) {
					items.add(((UserActionList) entry).createMenu());
				}
			} else if (entry instanceof Label) {
				Label label = (Label) entry;
				JLabel item = new JLabel(label.text == null ? "" : label.text.toString());
				item.setEnabled(label.enabled);
				if (label.font != null) {
					item.setFont(label.font);
				}
				items.add(item);
			} else if (((UserAction) entry).isVisible()) {
				UserAction action = (UserAction) entry;
				items.add(action.isRadioButton() ? new javax.swing.JRadioButtonMenuItem(action)
						: action.isCheckBox() ? new javax.swing.JCheckBoxMenuItem(action) : new JMenuItem(action));
			}
		}
		while (!items.isEmpty() && items.get(items.size() - 1) == null) {
			items.remove(items.size() - 1);
		}
		return items;
	}
}
