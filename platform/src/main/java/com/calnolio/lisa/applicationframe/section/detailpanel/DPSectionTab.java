package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * One tab of a detail panel section, managed by a DPSectionTabManager: initUI builds the
 * components into the content panel, initDPSection connects them to the section, and
 * activate/deactivate follow the tab being shown. A hidden tab (setShow(false)) is left out of the
 * tab row.
 */
public abstract class DPSectionTab extends LNPanel implements Usable, Usable.Callback {

	// the alignments tabs lay out their components with
	protected static final com.calnolio.lisa.widgets.layout.FormAlignment WEST = com.calnolio.lisa.widgets.layout.FormAlignment.WEST;
	protected static final com.calnolio.lisa.widgets.layout.FormAlignment LABEL_WEST = com.calnolio.lisa.widgets.layout.FormAlignment.LABEL_WEST;
	protected static final com.calnolio.lisa.widgets.layout.FormAlignment HORIZONTAL_FILL = com.calnolio.lisa.widgets.layout.FormAlignment.HORIZONTAL_FILL;
	protected static final com.calnolio.lisa.widgets.layout.FormAlignment BOTH_FILL = com.calnolio.lisa.widgets.layout.FormAlignment.BOTH_FILL;

	private final LNPanel contentPanel = new ContentPanel();
	private final FormLayout contentPanelLayout = FormLayout.createEmbeddedDefault(contentPanel);
	private final boolean scrollToTop;
	private final JScrollPane scrollPane;
	private Data<?> title;
	private boolean show = true;
	private boolean showSet;
	private boolean usable = true;
	private Usable.Callback usableCallback;
	private DPSectionTabManager manager;
	/** Whether a layout set on the tab and the components added to it go to its content panel (once the tab is built). */
	private boolean handsOnToContent;

	protected DPSectionTab() {
		this(Text.NIL, false);
	}

	protected DPSectionTab(Data<?> title) {
		this(title, false);
	}

	protected DPSectionTab(boolean scrollToTop) {
		this(Text.NIL, scrollToTop);
	}

	protected DPSectionTab(boolean scrollToTop, Data<?> title) {
		this(title, scrollToTop);
	}

	/**
	 * A tab whose content has the given border.
	 */
	protected DPSectionTab(javax.swing.border.Border contentBorder) {
		this(Text.NIL, false);
		contentPanel.setBorder(contentBorder);
	}

	/**
	 * @param scrollToTop whether the content scrolls back to its top each time the tab is shown
	 */
	protected DPSectionTab(Data<?> title, boolean scrollToTop) {
		super(new BorderLayout());
		this.title = title == null ? Text.NIL : title;
		this.scrollToTop = scrollToTop;
		this.scrollPane = new JScrollPane(contentPanel) {
			private static final long serialVersionUID = 1L;

			// content that grows (e.g. a panel shown) is laid out again with the section, which gives the tab its room
			@Override
			public boolean isValidateRoot() {
				return false;
			}

			// a content scrolled sideways (e.g. a Zahlung rule's form) asks for the height of the bar under it too
			@Override
			public java.awt.Dimension getPreferredSize() {
				java.awt.Dimension size = super.getPreferredSize();
				if (getViewport().getWidth() > 0 && !((ContentPanel) contentPanel).getScrollableTracksViewportWidth()) {
					size.height += getHorizontalScrollBar().getPreferredSize().height;
				}
				return size;
			}
		};
		scrollPane.setBorder(null);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		add(scrollPane, BorderLayout.CENTER);
		handsOnToContent = true;
	}

	/**
	 * A layout set on the tab, and the components added to or removed from it (e.g. a Buchungsregel's form), go to its
	 * content panel, as a frame's go to its content pane, so they scroll inside the tab.
	 */
	@Override
	public void setLayout(java.awt.LayoutManager layout) {
		if (handsOnToContent) {
			contentPanel.setLayout(layout);
		} else {
			super.setLayout(layout);
		}
	}

	@Override
	protected void addImpl(java.awt.Component component, Object constraints, int index) {
		if (handsOnToContent) {
			contentPanel.add(component, constraints, index);
		} else {
			super.addImpl(component, constraints, index);
		}
	}

	@Override
	public void remove(java.awt.Component component) {
		if (component.getParent() == contentPanel) {
			contentPanel.remove(component);
		} else {
			super.remove(component);
		}
	}

	@Override
	public void removeAll() {
		contentPanel.removeAll();
	}

	/**
	 * The tab's content, at least as large as the tab. Content that is one scroll pane (e.g. an Engage form's tab) is kept to
	 * the tab's size, so that this scroll pane scrolls it: the tab's own one would let it grow past the tab, to its texts'
	 * one-line width. Other content fits the tab down to its minimum width (e.g. a Buchung's Werte, whose preferred width counts
	 * the hidden block overview). In a tab narrower than its form's minimum (e.g. the Expectations' goal columns) a content keeps
	 * that width and the tab's scroll pane scrolls it sideways, as it does a split pane too narrow for its second side at its
	 * preferred width beside the first (the sides' small minimums are for the divider); a content that scrolls itself then
	 * takes its full height too, so that the tab's scroll pane scrolls it both ways with its bars at the tab's edges.
	 */
	private static final class ContentPanel extends LNPanel implements javax.swing.Scrollable {

		private static final long serialVersionUID = 1L;

		private boolean scrollsItself() {
			return getComponentCount() == 1 && getComponent(0) instanceof JScrollPane;
		}

		/**
		 * Content that is one split pane showing both sides leaves its second side its preferred width beside the first at the
		 * divider (e.g. a Konsolidierung der Vorräte's detail panel with its tool bar), else 0.
		 */
		private int splitWidth() {
			if (getComponentCount() != 1 || !(getComponent(0) instanceof javax.swing.JSplitPane)) {
				return 0;
			}
			javax.swing.JSplitPane split = (javax.swing.JSplitPane) getComponent(0);
			java.awt.Component second = split.getRightComponent();
			if (split.getOrientation() != javax.swing.JSplitPane.HORIZONTAL_SPLIT || split.getLeftComponent() == null
					|| !split.getLeftComponent().isVisible() || second == null || !second.isVisible()) {
				return 0;
			}
			return split.getDividerLocation() + split.getDividerSize() + second.getPreferredSize().width + getInsets().left + getInsets().right;
		}

		// a divider moved changes that width; a content that scrolls itself, at its full height, hands the mouse wheel on to the tab's scroll pane
		@Override
		protected void addImpl(java.awt.Component component, Object constraints, int index) {
			super.addImpl(component, constraints, index);
			component.addPropertyChangeListener(javax.swing.JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> revalidate());
			if (component instanceof JScrollPane) {
				component.addMouseWheelListener(e -> {
					if (scrollsItself() && !getScrollableTracksViewportHeight()) {
						getParent().getParent().dispatchEvent(SwingUtilities.convertMouseEvent(component, e, getParent().getParent()));
					}
				});
			}
		}

		@Override
		public java.awt.Dimension getPreferredSize() {
			java.awt.Dimension size = super.getPreferredSize();
			int splitWidth = splitWidth();
			if (splitWidth > 0) {
				size.width = Math.max(getMinimumSize().width, splitWidth);
			}
			// at its full height (scrolled by the tab) the form needs no room for its own up-down bar
			if (scrollsItself() && ((JScrollPane) getComponent(0)).getViewport().getView() != null) {
				JScrollPane form = (JScrollPane) getComponent(0);
				size.width = getMinimumSize().width - form.getMinimumSize().width + form.getViewport().getView().getMinimumSize().width;
			}
			return size;
		}

		@Override
		public java.awt.Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		// a notch of the mouse wheel scrolls as far as in an inner form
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
			return getParent().getWidth() >= Math.max(scrollsItself() ? getPreferredSize().width
					+ ((JScrollPane) getComponent(0)).getVerticalScrollBar().getPreferredSize().width : getMinimumSize().width, splitWidth());
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			return scrollsItself() && getScrollableTracksViewportWidth() || getParent().getHeight() > getPreferredSize().height;
		}
	}

	/** Builds the components of this tab. */
	protected void initUI() {
	}

	/** Connects the components to the section's model and context. */
	protected void initDPSection(DPSection dpSection) {
	}

	protected void activate() {
	}

	protected void deactivate() {
	}

	final void activateTab() {
		if (scrollToTop) {
			SwingUtilities.invokeLater(() -> scrollPane.getViewport().setViewPosition(new java.awt.Point(0, 0)));
		}
		activate();
		// through the tab's own setUsable, which may keep some components usable (e.g. a print button)
		setUsable(usable);
	}

	void setManager(DPSectionTabManager manager) {
		this.manager = manager;
	}

	public LNPanel getContentPanel() {
		return contentPanel;
	}

	@NotNull
	/**
	 * Gives the content the margin of the form kind: none for a sub form (the tab is embedded in
	 * another form), the usual one otherwise.
	 */
	public void setFormPanelType(@org.jetbrains.annotations.NotNull com.calnolio.lisa.widgets.FormPanel.FormPanelType formPanelType) {
		int margin = formPanelType == com.calnolio.lisa.widgets.FormPanel.FormPanelType.SUB_FORM_PANEL ? 0 : 8;
		contentPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(margin, margin, margin, margin));
	}

	public FormLayout getContentPanelLayout() {
		return contentPanelLayout;
	}

	@NotNull
	public FormLayout getFormLayout() {
		return contentPanelLayout;
	}

	/** Places the component in the tab's form, at the column and row. */
	public void add(int col, int row, @NotNull java.awt.Component component) {
		contentPanelLayout.add(col, row, component);
	}

	public void add(int col, int row, @NotNull java.awt.Component component, @NotNull com.calnolio.lisa.widgets.layout.FormAlignment alignment) {
		contentPanelLayout.add(col, row, component, alignment);
	}

	public void add(int col, int row, int width, int height, @NotNull java.awt.Component component) {
		contentPanelLayout.add(col, row, width, height, component);
	}

	public void add(int col, int row, int width, int height, @NotNull java.awt.Component component,
			@NotNull com.calnolio.lisa.widgets.layout.FormAlignment alignment) {
		contentPanelLayout.add(col, row, width, height, component, alignment);
	}

	/** The language changed: the texts are shown anew. */
	public void localeChanged() {
		revalidate();
		repaint();
	}

	/** The column gives up width down to the minimum when space is short. */
	public void setColToCrunchIfNecessary(int col, int minimumWidth) {
		contentPanelLayout.setColumnToCrunchIfNecessary(col, minimumWidth);
	}

	public void setColToCrunchIfNecessary(@NotNull java.awt.Component component, int minimumWidth) {
		contentPanelLayout.setColumnToCrunchIfNecessary(component, minimumWidth);
	}

	/** The row gives up height down to the minimum when space is short. */
	public void setRowToCrunchIfNecessary(int row, int minimumHeight) {
		contentPanelLayout.setRowToCrunchIfNecessary(row, minimumHeight);
	}

	public void setRowToCrunchIfNecessary(@NotNull java.awt.Component component, int minimumHeight) {
		contentPanelLayout.setRowToCrunchIfNecessary(component, minimumHeight);
	}

	/** The font of the tab as a font of the look and feel. */
	@NotNull
	public com.calnolio.lisa.util.LNFont getLNFont() {
		java.awt.Font font = getFont();
		return font instanceof com.calnolio.lisa.util.LNFont ? (com.calnolio.lisa.util.LNFont) font : com.calnolio.lisa.util.LookAndFeel.FONT_STANDARD;
	}

	/** The column takes the width left over. */
	public void addColToFillIfSpaceAvailable(int col) {
		contentPanelLayout.addColumnToFillIfSpaceAvailable(col);
	}

	public void addColToFillIfSpaceAvailable(@NotNull java.awt.Component component) {
		contentPanelLayout.addColumnToFillIfSpaceAvailable(component);
	}

	/** The row takes the height left over. */
	public void addRowToFillIfSpaceAvailable(int row) {
		contentPanelLayout.addRowToFillIfSpaceAvailable(row);
	}

	public void addRowToFillIfSpaceAvailable(@NotNull java.awt.Component component) {
		contentPanelLayout.addRowToFillIfSpaceAvailable(component);
	}

	@NotNull
	public Data getTitle() {
		return title;
	}

	public void setTitle(Data<?> title) {
		this.title = title == null ? Text.NIL : title;
		if (manager != null) {
			manager.tabChanged(this);
		}
	}

	public boolean isShow() {
		return show;
	}

	/**
	 * Shows or hides this tab in the tab row.
	 */
	public void setShow(boolean show) {
		showSet = true;
		if (this.show != show) {
			this.show = show;
			if (show && manager == null) {
				setUsableInside(this, usable);
			}
			if (manager != null) {
				manager.tabChanged(this);
			}
		}
	}

	/** Whether the tab was shown or hidden by setShow, so it follows what shows it. */
	boolean isShowSet() {
		return showSet;
	}

	public HelpID getHelpID() {
		return null;
	}

	/** Shows the tab's title and visibility anew in the tab row. */
	/** Whether the tab holds changes of its own not yet committed; a tab without data of its own has none. */
	public boolean hasChanged() {
		return false;
	}

	/** Commits the tab's own changes; true where that worked (a tab without data of its own has nothing to commit). */
	public boolean commitChanges() {
		return true;
	}

	public void updateTab() {
		if (manager != null) {
			manager.tabChanged(this);
		}
	}

	/** Brings this tab to the front. */
	public void makeActiveTab() {
		if (manager != null) {
			manager.setSelectedTab(this);
		}
	}

	/** The symbol shown with the title in the tab row; NIL for none. */
	@NotNull
	protected ln.base_data.other.Symbol getSymbol() {
		return ln.base_data.other.Symbol.NIL;
	}

	/** The gap above the component's row. */
	public void setVerticalGapBefore(@NotNull java.awt.Component component, @NotNull com.calnolio.lisa.widgets.layout.FormGap gap) {
		getContentPanelLayout().setVerticalGapBefore(component, gap);
	}

	/** Gives the row the given share of the height to spare. */
	public void addRowToFillIfSpaceAvailable(int row, double weight) {
		getContentPanelLayout().addRowToFillIfSpaceAvailable(row, weight);
	}

	/** A hidden tab, or one its manager hasn't activated, takes the state when it is activated. */
	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		if (show && (manager == null || manager.isActiveTab(this))) {
			setUsableInside(this, usable);
		}
	}

	/** Asked instead of {@link #shouldSetUsable} for the components inside; null to ask the tab. */
	public void setUsableCallback(@org.jetbrains.annotations.Nullable Usable.Callback usableCallback) {
		this.usableCallback = usableCallback;
	}

	/** Passes the state on to the usable components inside, each as {@link #shouldSetUsable} gives it. */
	private void setUsableInside(java.awt.Container container, boolean usable) {
		setUsableInside(container, usable, true);
	}

	/**
	 * A usable container (e.g. a FormPanel) passes the state on to its components itself; those inside it for which the
	 * tab gives another state (e.g. FWHDatabaseTab's links) then take the tab's. Only these are set where all is false.
	 */
	private void setUsableInside(java.awt.Container container, boolean usable, boolean all) {
		for (java.awt.Component component : container.getComponents()) {
			if (component instanceof Usable) {
				boolean state = (usableCallback != null ? usableCallback : this).shouldSetUsable((Usable) component, usable);
				if (all || state != usable) {
					((Usable) component).setUsable(state);
				}
				if (component instanceof java.awt.Container) {
					setUsableInside((java.awt.Container) component, usable, false);
				}
			} else if (component instanceof java.awt.Container) {
				setUsableInside((java.awt.Container) component, usable, all);
			}
		}
	}

	/**
	 * The usable state a component inside the tab takes when the tab is given one; tabs override this to keep some
	 * components usable (or not) whatever the tab is. Every component takes the tab's state by default.
	 */
	@Override
	public boolean shouldSetUsable(Usable component, boolean usable) {
		return usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}
}
