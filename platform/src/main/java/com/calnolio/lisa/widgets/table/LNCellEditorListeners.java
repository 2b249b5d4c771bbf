package com.calnolio.lisa.widgets.table;

import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the listener of editors that keep no field for it (the defaults of {@link LNCellEditor}). Weak keys, so an
 * editor that is no longer used is not kept alive.
 */
final class LNCellEditorListeners {

	private static final Map<LNCellEditor, LNCellEditorListener> LISTENERS = new WeakHashMap<>();

	private LNCellEditorListeners() {
	}

	static synchronized void set(LNCellEditor editor, @Nullable LNCellEditorListener listener) {
		if (listener == null) {
			LISTENERS.remove(editor);
		} else {
			LISTENERS.put(editor, listener);
		}
	}

	@Nullable
	static synchronized LNCellEditorListener get(LNCellEditor editor) {
		return LISTENERS.get(editor);
	}
}
