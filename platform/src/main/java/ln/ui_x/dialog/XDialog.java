package ln.ui_x.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

import com.calnolio.lisa.ui.UIController;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.ui_data.geom.Size;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog on plain Swing (modal unless asked otherwise); the Swing dialog knows it through its root pane. Closing
 * the window cancels it; {@link #commit()} closes it as accepted.
 */
public class XDialog implements XWindow {

	private final JDialog dialog;
	private final XWindow owner;
	private Data<?> titleData = Text.NIL;
	private boolean committed;
	private Consumer<Runnable> onShow;
	private Runnable onClose;
	private Function<XDialog, Size> minimumSizeFunction;
	private Component focusedComponentOnShow;

	protected XDialog(@Nullable XWindow owner, @NotNull String title, @NotNull JComponent content) {
		this.owner = owner;
		this.dialog = new JDialog(owner == null ? null : owner.getWindow(), title, java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.getRootPane().putClientProperty(XWindow.class, this);
		dialog.setContentPane(new javax.swing.JPanel(new java.awt.BorderLayout()) {
			private Dimension laidOutPreferredSize;
			private java.util.List<java.awt.Component> laidOutVisibleComponents;
			private boolean growing;

			/**
			 * Content that grows while the dialog is shown as a part is shown in it (e.g. a result shown in place of its
			 * button) widens or heightens it as far as it grew, and at the layouts after while its size still changes, until
			 * the content fits (a part shown, such as a text wrapping at its width, may know its whole size only once it was
			 * laid out; a size the screen or window manager holds smaller ends it); a field's
			 * typed text, laid out again with the same parts shown, does not.
			 */
			@Override
			public void doLayout() {
				super.doLayout();
				Dimension preferred = getPreferredSize();
				java.util.List<java.awt.Component> visible = new java.util.ArrayList<>();
				addVisibleComponents(this, visible);
				boolean partsShown = laidOutPreferredSize != null && !visible.equals(laidOutVisibleComponents);
				boolean settling = partsShown || laidOutPreferredSize != null && !preferred.equals(laidOutPreferredSize);
				growing |= partsShown && (preferred.width > laidOutPreferredSize.width || preferred.height > laidOutPreferredSize.height);
				growing &= settling && (preferred.width > getWidth() || preferred.height > getHeight());
				laidOutPreferredSize = preferred;
				laidOutVisibleComponents = visible;
				if (dialog.isShowing() && growing) {
					javax.swing.SwingUtilities.invokeLater(() -> {
						Dimension content = getPreferredSize();
						dialog.setSize(dialog.getWidth() + Math.max(0, content.width - getWidth()), dialog.getHeight() + Math.max(0, content.height - getHeight()));
						ensureVisibility();
					});
				}
			}

			private void addVisibleComponents(java.awt.Container container, java.util.List<java.awt.Component> visible) {
				for (java.awt.Component component : container.getComponents()) {
					if (component.isVisible()) {
						visible.add(component);
						if (component instanceof java.awt.Container) {
							addVisibleComponents((java.awt.Container) component, visible);
						}
					}
				}
			}
		});
		dialog.getContentPane().add(content);
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				windowClosingRequested();
			}

			@Override
			public void windowOpened(WindowEvent e) {
				if (focusedComponentOnShow != null) {
					focusedComponentOnShow.requestFocusInWindow();
				}
			}
		});
	}

	@NotNull
	@Override
	public Window getWindow() {
		return dialog;
	}

	@NotNull
	protected JDialog getDialog() {
		return dialog;
	}

	@Nullable
	public XWindow getOwner() {
		return owner;
	}

	// ------------------------------------------------------------------ settings (set by the builders)

	/** The title as the data value it was given as. */
	@NotNull
	public Data<?> getTitleData() {
		return titleData;
	}

	void setTitleData(@NotNull Data<?> titleData) {
		this.titleData = titleData;
	}

	void setModal(boolean modal) {
		dialog.setModalityType(modal ? java.awt.Dialog.ModalityType.APPLICATION_MODAL : java.awt.Dialog.ModalityType.MODELESS);
	}

	public boolean isModal() {
		return dialog.isModal();
	}

	void setOnShow(@Nullable Consumer<Runnable> onShow) {
		this.onShow = onShow;
	}

	void setOnClose(@Nullable Runnable onClose) {
		this.onClose = onClose;
	}

	void setMinimumSizeFunction(@Nullable Function<XDialog, Size> minimumSizeFunction) {
		this.minimumSizeFunction = minimumSizeFunction;
	}

	void setFocusedComponentOnShow(@Nullable Component component) {
		this.focusedComponentOnShow = component;
	}

	void setBackground(@Nullable Color background) {
		dialog.getContentPane().setBackground(background);
		for (Component child : dialog.getContentPane().getComponents()) {
			if (child instanceof JComponent) {
				((JComponent) child).setBackground(background);
			}
		}
	}

	// ------------------------------------------------------------------ showing and closing

	/**
	 * Shows the dialog; a modal one returns when it is closed. With an on-show handler, the handler gets the
	 * continuation that makes the dialog appear.
	 */
	public void show() {
		layOut();
		if (onShow != null) {
			Dimension laidOut = dialog.getSize();
			onShow.accept(() -> {
				// what the handler built is laid out too, unless it sized the dialog itself
				if (dialog.getSize().equals(laidOut)) {
					layOut();
				}
				dialog.setVisible(true);
			});
		} else {
			dialog.setVisible(true);
		}
	}

	private void layOut() {
		if (dialog.isDisplayable()) {
			dialog.pack();
		} else {
			// laid out first without its window, which then is made at its packed size: a size the window was given before
			// could come back from the window system as it opens (a warning wrapping onto more lines cut by that much)
			dialog.setSize(dialog.getPreferredSize());
			layOutAll(dialog);
		}
		// again, now that text wrapping at the packed widths tells how high it is (the sizes the first pack kept are asked anew)
		invalidateAll(dialog.getContentPane());
		dialog.pack();
		// not narrower or lower than its content's minimum (e.g. a Buchung's new-element dialog, its panel sized below that)
		dialog.setSize(Math.max(dialog.getWidth(), dialog.getMinimumSize().width), Math.max(dialog.getHeight(), dialog.getMinimumSize().height));
		if (minimumSizeFunction != null) {
			Size minimum = minimumSizeFunction.apply(this);
			dialog.setMinimumSize(new Dimension(minimum.width, minimum.height));
			dialog.setSize(Math.max(dialog.getWidth(), minimum.width), Math.max(dialog.getHeight(), minimum.height));
		}
		dialog.setLocationRelativeTo(owner == null ? null : owner.getWindow());
		ensureVisibility();
	}

	private static void layOutAll(Component component) {
		if (component instanceof java.awt.Container) {
			((java.awt.Container) component).doLayout();
			for (Component child : ((java.awt.Container) component).getComponents()) {
				layOutAll(child);
			}
		}
	}

	private static void invalidateAll(Component component) {
		component.invalidate();
		if (component instanceof java.awt.Container) {
			for (Component child : ((java.awt.Container) component).getComponents()) {
				invalidateAll(child);
			}
		}
	}

	/** Closes the window; an on-close handler runs once. */
	public void close() {
		if (dialog.isDisplayable()) {
			dialog.setVisible(false);
			dialog.dispose();
			if (onClose != null) {
				onClose.run();
			}
		}
	}

	/** The user closed the window: the dialog is cancelled. */
	protected void windowClosingRequested() {
		cancel();
	}

	/** Closes the dialog as accepted, once the focused field's edit is ended ({@link #stopEditing()}). */
	public void commit() {
		if (stopEditing()) {
			committed = true;
			close();
		}
	}

	/**
	 * Ends the edit of the focused cell or formatted field as Speichern does ({@link UIController#stopEditing()}), so a
	 * value typed and accepted at once is taken.
	 *
	 * @return false when the edited value can't be taken (the dialog stays open)
	 */
	protected boolean stopEditing() {
		return !UIController.isInstalled() || UIController.getInstance().stopEditing();
	}

	/** Closes the dialog as cancelled. */
	public void cancel() {
		committed = false;
		close();
	}

	protected void setCommitted(boolean committed) {
		this.committed = committed;
	}

	/** Whether the dialog was closed as accepted. */
	public boolean isCommitted() {
		return committed;
	}

	/** Whether the dialog was closed other than as accepted. */
	public boolean isCanceled() {
		return !committed;
	}

	// ------------------------------------------------------------------ size and place

	/** Sizes the dialog; it keeps at least that size when it is packed again (e.g. as a tab hides a list). */
	public void setSize(int width, int height) {
		dialog.setMinimumSize(new Dimension(width, height));
		dialog.setSize(width, height);
	}

	@Override
	public int getWidth() {
		return dialog.getWidth();
	}

	public int getHeight() {
		return dialog.getHeight();
	}

	@NotNull
	public Dimension getSize() {
		return dialog.getSize();
	}

	@NotNull
	public Dimension getMinimumSize() {
		return dialog.getMinimumSize();
	}

	public void setLocationRelativeTo(@Nullable XWindow window) {
		dialog.setLocationRelativeTo(window == null ? null : window.getWindow());
	}

	@Override
	public void centerToScreen() {
		dialog.setLocationRelativeTo(null);
	}

	/** Moves (and if need be shrinks) the dialog so it lies within the screen it is on. */
	@Override
	public void ensureVisibility() {
		GraphicsConfiguration configuration = dialog.getGraphicsConfiguration();
		if (configuration == null) {
			return;
		}
		Rectangle screen = configuration.getBounds();
		Rectangle bounds = dialog.getBounds();
		int width = Math.min(bounds.width, screen.width);
		int height = Math.min(bounds.height, screen.height);
		int x = Math.max(screen.x, Math.min(bounds.x, screen.x + screen.width - width));
		int y = Math.max(screen.y, Math.min(bounds.y, screen.y + screen.height - height));
		dialog.setBounds(x, y, width, height);
	}
}
