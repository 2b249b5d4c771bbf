package com.calnolio.lisa.widgets.util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A component whose width the user can drag at one of its edges; a controller keeps the width.
 */
public interface ResizableComponent {

	/** The edge the user drags. */
	enum ResizePosition {
		LEFT, RIGHT
	}

	/** Keeps the width of a resizable component. */
	interface ComponentWidthController {

		/** The width kept; 0 or less for none. */
		int getComponentWidth();

		void setComponentWidth(int width);
	}

	/** Shows the component with the controller's width and lets the user drag it at the edge. */
	void setComponentWidthController(@Nullable ComponentWidthController controller, @NotNull ResizePosition position);

	/**
	 * Gives the component the width the controller keeps and lets the user change it by dragging within a few
	 * pixels of the edge; the new width goes to the controller.
	 */
	static void install(@NotNull JComponent component, @Nullable ComponentWidthController controller, @NotNull ResizePosition position) {
		if (controller == null) {
			return;
		}
		int width = controller.getComponentWidth();
		if (width > 0) {
			component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
		}
		MouseAdapter dragger = new MouseAdapter() {
			private static final int EDGE = 4;
			private int startX = -1;
			private boolean dragging;
			private int startWidth;

			private boolean onEdge(MouseEvent e) {
				return position == ResizePosition.LEFT ? e.getX() <= EDGE : e.getX() >= component.getWidth() - EDGE;
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				component.setCursor(onEdge(e) ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : null);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				if (onEdge(e)) {
					startX = e.getXOnScreen();
					dragging = true;
					startWidth = component.getWidth();
				}
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragging) {
					int delta = e.getXOnScreen() - startX;
					int newWidth = Math.max(40, position == ResizePosition.LEFT ? startWidth - delta : startWidth + delta);
					component.setPreferredSize(new Dimension(newWidth, component.getPreferredSize().height));
					component.revalidate();
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				if (dragging) {
					dragging = false;
					startX = -1;
					controller.setComponentWidth(component.getPreferredSize().width);
				}
			}
		};
		component.addMouseListener(dragger);
		component.addMouseMotionListener(dragger);
	}
}
