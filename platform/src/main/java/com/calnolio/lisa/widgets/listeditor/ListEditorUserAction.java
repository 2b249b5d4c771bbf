package com.calnolio.lisa.widgets.listeditor;

import java.awt.event.ActionEvent;

import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.LNKeyStroke;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * An action of a list editor; it acts on the editor's current selection and is only run while it
 * is usable for that selection.
 */
public abstract class ListEditorUserAction extends UserAction {

	/** Where the action is offered: as a button below the list, in the list's popup menu, or both. */
	public enum Location {
		TOOLBAR, POPUP, TOOLBAR_AND_POPUP
	}

	/** Whether a separator goes before or after the action in the popup menu. */
	public enum SeparatorPosition {
		NONE, BEFORE, AFTER
	}

	private final ListEditor listEditor;

	/**
	 * @param accelerator the shortcut; null for none
	 */
	protected ListEditorUserAction(ListEditor listEditor, Data<?> name, Symbol symbol, LNKeyStroke accelerator) {
		super(name, symbol);
		this.listEditor = listEditor;
		setAccelerator(accelerator);
	}

	/**
	 * @param displayTextOnButton whether the button shows the name next to the symbol
	 */
	protected ListEditorUserAction(ListEditor listEditor, Data<?> name, Symbol symbol, LNKeyStroke accelerator, boolean displayTextOnButton) {
		this(listEditor, name, symbol, accelerator);
		setDisplayTextOnButton(displayTextOnButton);
	}

	/**
	 * Whether the action's button is shown (asked when it is added and whenever the selection changed); by default
	 * as long as the action is visible.
	 */
	protected boolean isVisible(boolean selectionHasChanged) {
		return isVisible();
	}

	/** Where the action is offered; a button below the list by default. */
	public Location getLocation() {
		return Location.TOOLBAR;
	}

	/**
	 * Whether the action changes the list, so that it is enabled only while the list is usable (edited); by default it
	 * does. An action that only shows or saves what the list holds acts outside Bearbeiten too.
	 */
	protected boolean changesList() {
		return true;
	}

	/** Where a separator goes next to the action in the popup menu; none by default. */
	protected SeparatorPosition getSeparatorPosition() {
		return SeparatorPosition.NONE;
	}

	SeparatorPosition separatorPosition() {
		return getSeparatorPosition();
	}

	/** The context of the window the list editor is shown in (for dialogs opened by the action). */
	@org.jetbrains.annotations.NotNull
	protected com.calnolio.lisa.ui.UIContext getUIContext() {
		ListEditor editor = listEditor;
		return new com.calnolio.lisa.ui.AbstractUIContext() {
			@Override
			public com.calnolio.lisa.applicationframe.UIContainer getUiContainer() {
				return null;
			}

			@Override
			public ln.ui_x.XWindow getXWindow() {
				return editor == null ? null : editor.getXWindowOrNull();
			}

			@Override
			public com.calnolio.lisa.application.viewconfig.AppFrameViewConfig getAppFrameViewConfig() {
				return null;
			}
		};
	}

	public ListEditor getListEditor() {
		return listEditor;
	}

	protected abstract void execute(ListEditorSelection selection);

	/** Whether the action applies to the selection; by default always. */
	protected boolean isUsable(ListEditorSelection selection) {
		return true;
	}

	/** Whether the action applies to the editor's current selection. */
	public boolean isUsableForCurrentSelection() {
		return isUsable(listEditor.getSelection());
	}

	@Override
	protected final void execute(ActionEvent e) {
		ListEditorSelection selection = listEditor.getSelection();
		if (isUsable(selection)) {
			execute(selection);
		}
	}
}
