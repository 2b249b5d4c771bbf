package com.calnolio.lisa.widgets;

import javax.swing.JPanel;

import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.Nullable;

/**
 * A see-through panel inside a form; give it a form layout with
 * {@link com.calnolio.lisa.widgets.layout.FormLayout#createEmbeddedDefault}.
 */
public class InnerFormPanel extends LNPanel implements XComponent, javax.swing.Scrollable {

	// in a scroll pane: whether the panel is as wide as the viewport (else it keeps its preferred width, e.g. an image
	// preview that scrolls); a form is, so that it neither reaches out of sight nor keeps a wrapped text's narrow width
	private boolean tracksViewportWidth = true;

	public InnerFormPanel() {
		setOpaque(false);
	}

	/** An inner form laid out by the given layout. */
	public InnerFormPanel(@org.jetbrains.annotations.NotNull java.awt.LayoutManager layout) {
		this();
		setLayout(layout);
	}

	/** An inner form showing the components side by side, with the usual gaps. */
	@org.jetbrains.annotations.NotNull
	public static InnerFormPanel createWithHorizontalEmbeddedDefault(@org.jetbrains.annotations.NotNull java.awt.Component... components) {
		InnerFormPanel panel = new InnerFormPanel();
		com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout layout = com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout
				.createEmbeddedDefault(panel);
		for (java.awt.Component component : components) {
			layout.addColumn(component);
		}
		return panel;
	}

	/** An inner form showing the components one below the other, without gaps. */
	@org.jetbrains.annotations.NotNull
	public static InnerFormPanel createWithNoGap(@org.jetbrains.annotations.NotNull java.awt.Component... components) {
		InnerFormPanel panel = new InnerFormPanel();
		com.calnolio.lisa.widgets.layout.FormLayout layout = com.calnolio.lisa.widgets.layout.FormLayout.createNoGap(panel);
		for (int row = 0; row < components.length; row++) {
			layout.add(0, row, components[row], com.calnolio.lisa.widgets.layout.FormAlignment.HORIZONTAL_FILL);
		}
		return panel;
	}

	@Nullable
	@Override
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}

	public void setScrollableTracksViewPortWidth(boolean tracksViewportWidth) {
		this.tracksViewportWidth = tracksViewportWidth;
		revalidate();
	}

	@Override
	public java.awt.Dimension getPreferredScrollableViewportSize() {
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(java.awt.Rectangle visibleRect, int orientation, int direction) {
		return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
	}

	@Override
	public boolean getScrollableTracksViewportWidth() {
		// where the scroll pane may scroll sideways, a form wider than the viewport keeps its width and scrolls
		boolean scrolls = getParent() instanceof javax.swing.JViewport && getParent().getParent() instanceof javax.swing.JScrollPane
				&& ((javax.swing.JScrollPane) getParent().getParent()).getHorizontalScrollBarPolicy() != javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
				&& getParent().getWidth() < getPreferredSize().width;
		return tracksViewportWidth && !scrolls;
	}

	@Override
	public boolean getScrollableTracksViewportHeight() {
		return false;
	}
}
