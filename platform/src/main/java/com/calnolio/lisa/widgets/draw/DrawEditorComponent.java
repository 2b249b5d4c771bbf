package com.calnolio.lisa.widgets.draw;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.calnolio.lisa.widgets.Usable;

import org.jetbrains.annotations.NotNull;

/** A {@link DrawEditor} in a scroll pane. */
public class DrawEditorComponent extends JPanel implements Usable {

	private static final long serialVersionUID = 1L;

	/** The area the editor asks for at least, so a dialog showing it opens with room to work on a small image. */
	private static final Dimension MINIMUM_EDITING_AREA = new Dimension(400, 300);

	private final DrawEditor editor = new DrawEditor();

	/** @param readOnly whether the drawing is only shown, not edited */
	public DrawEditorComponent(boolean readOnly) {
		super(new BorderLayout());
		editor.setUsable(!readOnly);
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	/** The drawing's size in the scroll pane, but no less than the editing area. */
	@Override
	public Dimension getPreferredSize() {
		Dimension preferred = super.getPreferredSize();
		return isPreferredSizeSet() ? preferred : new Dimension(Math.max(preferred.width, MINIMUM_EDITING_AREA.width),
				Math.max(preferred.height, MINIMUM_EDITING_AREA.height));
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
