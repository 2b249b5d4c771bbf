package com.calnolio.lisa.widgets.draw;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.calnolio.lisa.widgets.Usable;

import org.jetbrains.annotations.NotNull;

/** A {@link DrawEditor} in a scroll pane. */
public class DrawEditorComponent extends JPanel implements Usable {

	private static final long serialVersionUID = 1L;

	private final DrawEditor editor = new DrawEditor();

	/** @param readOnly whether the drawing is only shown, not edited */
	public DrawEditorComponent(boolean readOnly) {
		super(new BorderLayout());
		editor.setUsable(!readOnly);
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	@NotNull
	public DrawModel getDrawModel() {
		return editor.getDrawModel();
	}

	public boolean isChanged() {
		return editor.isChanged();
	}

	public void clearChanged() {
		editor.clearChanged();
	}

	@Override
	public void setUsable(boolean usable) {
		editor.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		return editor.isUsable();
	}
}
