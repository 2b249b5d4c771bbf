/*
 * Defines the application's keyboard shortcuts as a fixed set of constants, each wrapping one
 * Swing KeyStroke built from a key code and a modifier mask; the private constructor allows no
 * others. getKeyText renders a shortcut in the platform's words, getTextInBrackets wraps that in
 * parentheses, and the static text builders put those bracketed shortcuts into German interface
 * hints, so the hints follow the constants. toString gives the same text as getKeyText.
 */
package com.calnolio.lisa.widgets;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * The keyboard shortcuts of the application.
 */
public final class LNKeyStroke {

	/**
	 * The extended DOWN_MASK flags are used because getKeyText renders the modifiers with
	 * InputEvent.getModifiersExText, which reads the extended bits.
	 */
	private static final int CTRL = InputEvent.CTRL_DOWN_MASK;
	private static final int SHIFT = InputEvent.SHIFT_DOWN_MASK;
	private static final int ALT = InputEvent.ALT_DOWN_MASK;

	public static final LNKeyStroke NEW = new LNKeyStroke(KeyEvent.VK_N, CTRL);
	public static final LNKeyStroke SAVE = new LNKeyStroke(KeyEvent.VK_S, CTRL);
	public static final LNKeyStroke PRINT = new LNKeyStroke(KeyEvent.VK_P, CTRL);
	public static final LNKeyStroke COPY = new LNKeyStroke(KeyEvent.VK_C, CTRL);
	public static final LNKeyStroke CUT = new LNKeyStroke(KeyEvent.VK_X, CTRL);
	public static final LNKeyStroke PASTE = new LNKeyStroke(KeyEvent.VK_V, CTRL);
	/**
	 * Differs from PASTE only by SHIFT, as SORT does from SAVE and FULL_TEXT_SEARCH from FIND.
	 */
	public static final LNKeyStroke PASTE_AS_REFERENCE = new LNKeyStroke(KeyEvent.VK_V, CTRL | SHIFT);
	/**
	 * A modifier mask of 0 means the key alone.
	 */
	public static final LNKeyStroke DELETE_SELECTION = new LNKeyStroke(KeyEvent.VK_DELETE, 0);
	public static final LNKeyStroke INSERT = new LNKeyStroke(KeyEvent.VK_INSERT, 0);
	public static final LNKeyStroke RENAME = new LNKeyStroke(KeyEvent.VK_F2, 0);
	public static final LNKeyStroke PROPERTIES = new LNKeyStroke(KeyEvent.VK_ENTER, ALT);
	public static final LNKeyStroke SORT = new LNKeyStroke(KeyEvent.VK_S, CTRL | SHIFT);
	public static final LNKeyStroke IMPORT = new LNKeyStroke(KeyEvent.VK_I, CTRL);
	public static final LNKeyStroke EXPORT = new LNKeyStroke(KeyEvent.VK_E, CTRL);
	public static final LNKeyStroke FIND = new LNKeyStroke(KeyEvent.VK_F, CTRL);
	public static final LNKeyStroke FIND_NEXT = new LNKeyStroke(KeyEvent.VK_F3, 0);
	public static final LNKeyStroke FULL_TEXT_SEARCH = new LNKeyStroke(KeyEvent.VK_F, CTRL | SHIFT);
	public static final LNKeyStroke CALCULATOR = new LNKeyStroke(KeyEvent.VK_F9, 0);
	public static final LNKeyStroke COMMIT_EDITING = new LNKeyStroke(KeyEvent.VK_ENTER, CTRL);
	public static final LNKeyStroke CTRL_SHIFT_SPACE = new LNKeyStroke(KeyEvent.VK_SPACE, CTRL | SHIFT);
	/**
	 * EXPAND_ALL and COLLAPSE_ALL use the main-keyboard plus and minus keys; the _NUM twins use
	 * the numeric keypad keys, which have their own key codes, so a view that should react to both
	 * must bind both.
	 */
	public static final LNKeyStroke EXPAND_ALL = new LNKeyStroke(KeyEvent.VK_PLUS, CTRL);
	public static final LNKeyStroke EXPAND_ALL_NUM = new LNKeyStroke(KeyEvent.VK_ADD, CTRL);
	public static final LNKeyStroke COLLAPSE_ALL = new LNKeyStroke(KeyEvent.VK_MINUS, CTRL);
	public static final LNKeyStroke COLLAPSE_ALL_NUM = new LNKeyStroke(KeyEvent.VK_SUBTRACT, CTRL);
	public static final LNKeyStroke TOGGLE_EXPANSION = new LNKeyStroke(KeyEvent.VK_SPACE, CTRL);
	public static final LNKeyStroke SELECT_ALL = new LNKeyStroke(KeyEvent.VK_A, CTRL);
	public static final LNKeyStroke SELECT_LEFT = new LNKeyStroke(KeyEvent.VK_LEFT, SHIFT);
	public static final LNKeyStroke SELECT_RIGHT = new LNKeyStroke(KeyEvent.VK_RIGHT, SHIFT);
	public static final LNKeyStroke SELECT_HOME = new LNKeyStroke(KeyEvent.VK_HOME, SHIFT);
	public static final LNKeyStroke SELECT_END = new LNKeyStroke(KeyEvent.VK_END, SHIFT);
	public static final LNKeyStroke TRAVERSE_LEFT = new LNKeyStroke(KeyEvent.VK_LEFT, 0);
	public static final LNKeyStroke TRAVERSE_RIGHT = new LNKeyStroke(KeyEvent.VK_RIGHT, 0);
	public static final LNKeyStroke TRAVERSE_HOME = new LNKeyStroke(KeyEvent.VK_HOME, 0);
	public static final LNKeyStroke TRAVERSE_END = new LNKeyStroke(KeyEvent.VK_END, 0);
	public static final LNKeyStroke FOCUS_TIMELEVEL = new LNKeyStroke(KeyEvent.VK_D, ALT);
	public static final LNKeyStroke FOCUS_VALUATIONLEVEL = new LNKeyStroke(KeyEvent.VK_B, ALT);
	public static final LNKeyStroke FOCUS_CONSOLIDATBLE = new LNKeyStroke(KeyEvent.VK_O, ALT);
	public static final LNKeyStroke FOCUS_PERIOD_CHOOSER = new LNKeyStroke(KeyEvent.VK_Z, ALT);
	public static final LNKeyStroke FOCUS_FINANCIAL_VIEW_CONFIG = new LNKeyStroke(KeyEvent.VK_A, ALT);

	private final KeyStroke keyStroke;

	private LNKeyStroke(int keyCode, int modifiers) {
		// The two-argument factory yields a key-pressed stroke, so bindings fire when the key goes
		// down.
		this.keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers);
	}

	public KeyStroke getKeyStroke() {
		return keyStroke;
	}

	public int getKeyCode() {
		return keyStroke.getKeyCode();
	}

	public int getModifiers() {
		return keyStroke.getModifiers();
	}

	/**
	 * The shortcut as the user types it, e.g. "Ctrl+P".
	 */
	public String getKeyText() {
		String modifiers = InputEvent.getModifiersExText(keyStroke.getModifiers());
		String key = KeyEvent.getKeyText(keyStroke.getKeyCode());
		// The modifier and key names come from the AWT toolkit and may read differently per
		// language. Example: SAVE gives "Ctrl+S" on an English system; RENAME has no modifiers,
		// the modifier text is empty, and the result is just "F2" without a leading plus.
		return modifiers.isEmpty() ? key : modifiers + "+" + key;
	}

	public Text getTextInBrackets() {
		// For example FIND_NEXT yields "(F3)", ready to append to a caption.
		return Text.safeValueOf("(" + getKeyText() + ")");
	}

	public static UIText getInsertText() {
		// The %1 placeholder takes the bracketed shortcut, so the hint names whatever key INSERT
		// is defined with.
		return UIText.textDE("Zeile einfügen %1").param("%1", INSERT.getTextInBrackets()).build();
	}

	public static UIText getExpandAllText() {
		return UIText.textDE("Alle Ebenen aufklappen %1").param("%1", EXPAND_ALL.getTextInBrackets()).build();
	}

	public static UIText getCollapseAllText() {
		return UIText.textDE("Alle Ebenen zuklappen %1").param("%1", COLLAPSE_ALL.getTextInBrackets()).build();
	}

	/**
	 * Two placeholders: %1 gets the FIND shortcut, %2 the FIND_NEXT one.
	 */
	public static UIText getFindAndFindNextText() {
		return UIText.textDE("Suchen %1, weitersuchen %2").param("%1", FIND.getTextInBrackets())
				.param("%2", FIND_NEXT.getTextInBrackets()).build();
	}

	@Override
	public String toString() {
		return getKeyText();
	}
}
