package com.calnolio.lisa.widgets;

import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.FormLayout;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A panel laid out as a form (see {@link FormLayout}), optionally framed and titled.
 */
public class FormPanel extends LNPanel implements XComponent, Usable {

	public static final FormAlignment WEST = FormAlignment.WEST;
	public static final FormAlignment LABEL_WEST = FormAlignment.LABEL_WEST;
	public static final FormAlignment LABEL_EAST = FormAlignment.LABEL_EAST;
	public static final FormAlignment CENTER = FormAlignment.CENTER;
	public static final FormAlignment NORTH = FormAlignment.NORTH;
	public static final FormAlignment NORTHWEST = FormAlignment.NORTHWEST;
	public static final FormAlignment HORIZONTAL_FILL = FormAlignment.HORIZONTAL_FILL;
	public static final FormAlignment NORTH_FILL = FormAlignment.NORTH_FILL;
	public static final FormAlignment VERTICAL_FILL = FormAlignment.VERTICAL_FILL;
	public static final FormAlignment BOTH_FILL = FormAlignment.BOTH_FILL;

	private static final int MARGIN = 8;

	/** The kind of form, which decides its margin. */
	public enum FormPanelType {
		/** A form of its own, e.g. the content of a detail panel section: with margin. */
		GENERAL_PANEL,
		/** A form standing alone in a dialog or page: with margin, like a general panel. */
		FORM_PANEL,
		/** A form inside another form: without margin, so it lines up with the outer form's fields. */
		SUB_FORM_PANEL
	}

	private FormPanelType formPanelType = FormPanelType.GENERAL_PANEL;

	private final FormLayout formLayout;

	@Nullable
	private Data<?> title;

	private final boolean framed;

	public FormPanel() {
		this(false);
	}

	/**
	 * @param framed whether a frame is drawn around the form
	 */
	public FormPanel(boolean framed) {
		this(null, framed);
	}

	/**
	 * @param usableCallback decides, when the form's usable state is set, which of its components follow
	 */
	public FormPanel(@Nullable Data<?> title, boolean framed, @Nullable Usable.Callback usableCallback) {
		this(title, framed);
		setUsableCallback(usableCallback);
	}

	public FormPanel(@Nullable Data<?> title, boolean framed) {
		this.title = title;
		this.framed = framed;
		showTitleInBorder();
		formLayout = FormLayout.createEmbeddedDefault(this);
	}

	@NotNull
	public FormLayout getFormLayout() {
		return formLayout;
	}

	/** Gives the column the width the controller shares among several forms. */
	public void setColumnWidthController(int col, @NotNull FormLayout.ColumnWidthController controller) {
		getFormLayout().setColumnWidthController(col, controller);
	}

	public void add(int col, int row, @NotNull Component component) {
		formLayout.add(col, row, component);
	}

	public void add(int col, int row, @NotNull Component component, @NotNull FormAlignment alignment) {
		formLayout.add(col, row, component, alignment);
	}

	public void add(int col, int row, int width, int height, @NotNull Component component) {
		formLayout.add(col, row, width, height, component);
	}

	public void add(int col, int row, int width, int height, @NotNull Component component, @NotNull FormAlignment alignment) {
		formLayout.add(col, row, width, height, component, alignment);
	}

	public void addColToFillIfSpaceAvailable(int col) {
		formLayout.addColumnToFillIfSpaceAvailable(col);
	}

	public void addColToFillIfSpaceAvailable(@NotNull Component component) {
		formLayout.addColumnToFillIfSpaceAvailable(component);
	}

	public void addRowToFillIfSpaceAvailable(@NotNull Component component) {
		formLayout.addRowToFillIfSpaceAvailable(component);
	}

	public void addRowToFillIfSpaceAvailable(int row) {
		formLayout.addRowToFillIfSpaceAvailable(row);
	}

	public void addColToFillIfSpaceAvailable(int col, double weight) {
		formLayout.addColumnToFillIfSpaceAvailable(col, weight);
	}

	public void addRowToFillIfSpaceAvailable(int row, double weight) {
		formLayout.addRowToFillIfSpaceAvailable(row, weight);
	}

	public void setRowToCrunchIfNecessary(int row, int minimumHeight) {
		formLayout.setRowToCrunchIfNecessary(row, minimumHeight);
	}

	public void setVerticalGapBefore(int row, @NotNull FormGap gap) {
		formLayout.setVerticalGapBefore(row, gap);
	}

	public void setRowToCrunchIfNecessary(@NotNull Component component, int minimumHeight) {
		formLayout.setRowToCrunchIfNecessary(component, minimumHeight);
	}

	public void setVerticalGapBefore(@NotNull Component component, @NotNull FormGap gap) {
		formLayout.setVerticalGapBefore(component, gap);
	}

	@Nullable
	@Override
	public XWindow getXWindowOrNull() {
		return XWindow.ancestorOf(this);
	}

	private Usable.Callback usableCallback;
	private boolean usable = true;
	private boolean fadingEnabled = true;

	/** Asked for each component before the panel passes a usable state on to it. */
	public void setUsableCallback(Usable.Callback usableCallback) {
		this.usableCallback = usableCallback;
	}

	/** Passes the state on to the usable components inside (not nested in other usable ones). */
	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
		setUsable(this, usable);
		// the veil of an unusable panel follows at once (after Speichern the form looked editable until shown again)
		repaint();
	}

	private void setUsable(java.awt.Container container, boolean usable) {
		for (Component child : container.getComponents()) {
			if (child instanceof Usable) {
				((Usable) child).setUsable(usableCallback == null ? usable : usableCallback.shouldSetUsable((Usable) child, usable));
			} else if (child instanceof java.awt.Container) {
				setUsable((java.awt.Container) child, usable);
			}
		}
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/** Whether an unusable panel is shown faded (under a light veil); on by default. */
	public void setFadingEnabled(boolean fadingEnabled) {
		this.fadingEnabled = fadingEnabled;
		repaint();
	}

	@Override
	public void paint(java.awt.Graphics g) {
		super.paint(g);
		if (!usable && fadingEnabled) {
			java.awt.Graphics2D veil = (java.awt.Graphics2D) g.create();
			try {
				veil.setColor(new java.awt.Color(255, 255, 255, 96));
				veil.fillRect(0, 0, getWidth(), getHeight());
			} finally {
				veil.dispose();
			}
		}
	}

	/** Gives the panel the margin of its kind; an outer border (frame or title) is kept. */
	public void setFormPanelType(@NotNull FormPanelType formPanelType) {
		this.formPanelType = formPanelType;
		int margin = formPanelType == FormPanelType.SUB_FORM_PANEL ? 0 : MARGIN;
		Border inner = BorderFactory.createEmptyBorder(margin, margin, margin, margin);
		Border current = getBorder();
		Border outer = current instanceof javax.swing.border.CompoundBorder ? ((javax.swing.border.CompoundBorder) current).getOutsideBorder()
				: null;
		setBorder(outer == null ? inner : BorderFactory.createCompoundBorder(outer, inner));
	}

	@NotNull
	public FormPanelType getFormPanelType() {
		return formPanelType;
	}

	/** The title shown in the panel's border; null for none. */
	@Nullable
	public Data<?> getTitle() {
		return title;
	}

	/** Shows the title in the panel's border. */
	@SuppressWarnings("rawtypes")
	public void setTitle(@Nullable Data title) {
		this.title = title;
		showTitleInBorder();
	}

	private void showTitleInBorder() {
		String titleText = DisplayDataFormatContextManager.toDisplayString(title);
		Border margin = BorderFactory.createEmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN);
		Border outer;
		if (framed) {
			outer = titleText.isEmpty() ? BorderFactory.createEtchedBorder() : BorderFactory.createTitledBorder(titleText);
		} else {
			outer = titleText.isEmpty() ? null : BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), titleText);
		}
		setBorder(outer == null ? margin : BorderFactory.createCompoundBorder(outer, margin));
	}

	/** Shows the title again in the language now chosen. */
	public void localeChanged() {
		if (title != null) {
			setTitle(title);
			setFormPanelType(formPanelType);
		}
		repaint();
	}

	/**
	 * Lets the user fold the panel by clicking its title; the state is kept under the key for the
	 * session.
	 */
	public void enableToggling(@NotNull String key) {
		applyFolded(FOLDED.getOrDefault(key, false));
		addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getY() <= MARGIN * 3) {
					boolean folded = !FOLDED.getOrDefault(key, false);
					FOLDED.put(key, folded);
					applyFolded(folded);
				}
			}
		});
	}

	private static final java.util.Map<String, Boolean> FOLDED = new java.util.concurrent.ConcurrentHashMap<>();

	private void applyFolded(boolean folded) {
		for (Component child : getComponents()) {
			child.setVisible(!folded);
		}
		revalidate();
		repaint();
	}

	public void setColToCrunchIfNecessary(int col, int minimumWidth) {
		formLayout.setColumnToCrunchIfNecessary(col, minimumWidth);
	}

	public void setColToCrunchIfNecessary(@NotNull Component component, int minimumWidth) {
		formLayout.setColumnToCrunchIfNecessary(component, minimumWidth);
	}

	/** As above, with a minimum width that is computed anew whenever the panel is resized. */
	public void setColToCrunchIfNecessary(@NotNull Component component, @NotNull java.util.function.IntSupplier minimumWidth) {
		formLayout.setColumnToCrunchIfNecessary(component, minimumWidth.getAsInt());
		addComponentListener(new java.awt.event.ComponentAdapter() {
			@Override
			public void componentResized(java.awt.event.ComponentEvent e) {
				int width = minimumWidth.getAsInt();
				if (component.getMinimumSize().width != width) {
					formLayout.setColumnToCrunchIfNecessary(component, width);
				}
			}
		});
	}

	public void setHorizontalGapBefore(int col, @NotNull FormGap gap) {
		formLayout.setHorizontalGapBefore(col, gap);
	}

	public void setHorizontalGapBefore(@NotNull Component component, @NotNull FormGap gap) {
		formLayout.setHorizontalGapBefore(component, gap);
	}
}
