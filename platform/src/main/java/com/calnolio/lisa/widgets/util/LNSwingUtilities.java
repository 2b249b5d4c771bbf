package com.calnolio.lisa.widgets.util;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.Usable;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for Swing components.
 */
public final class LNSwingUtilities {

	private LNSwingUtilities() {
	}

	public static boolean isEventDispatchThread() {
		return SwingUtilities.isEventDispatchThread();
	}

	/**
	 * The dialog the component is shown in.
	 *
	 * @throws IllegalStateException if it is not shown in one
	 */
	@NotNull
	public static XDialog getXDialogAncestor(@NotNull Component component) {
		XWindow window = XWindow.ancestorOf(component);
		if (!(window instanceof XDialog)) {
			throw new IllegalStateException("component is not shown in a dialog");
		}
		return (XDialog) window;
	}

	/** The dialog the component is shown in; null when it is shown in none. */
	@Nullable
	public static XDialog getXDialogAncestorOrNull(@NotNull Component component) {
		XWindow window = XWindow.ancestorOf(component);
		return window instanceof XDialog ? (XDialog) window : null;
	}

	/** Whether the component is shown in a dialog. */
	public static boolean isInDialog(@NotNull Component component) {
		return getXDialogAncestorOrNull(component) != null;
	}

	/**
	 * Sets the usable state of the usable components inside the container (not of those nested in other usable
	 * components). With a callback, it gives each component's state.
	 */
	public static void updateUsability(@NotNull Container container, @Nullable Usable.Callback callback, boolean usable) {
		for (Component child : container.getComponents()) {
			if (child instanceof Usable) {
				Usable component = (Usable) child;
				component.setUsable(callback == null ? usable : callback.shouldSetUsable(component, usable));
			} else if (child instanceof Container) {
				updateUsability((Container) child, callback, usable);
			}
		}
	}

	/** Lays the component out anew and repaints it. */
	public static void validateAndRepaint(@NotNull Component component) {
		component.invalidate();
		component.validate();
		component.repaint();
	}

	/** Marks the container and everything inside it as needing a new layout, then lays it out. */
	public static void invalidateContainerTree(@NotNull Container container) {
		invalidateTree(container);
		container.validate();
		container.repaint();
	}

	private static void invalidateTree(Container container) {
		container.invalidate();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				invalidateTree((Container) child);
			} else {
				child.invalidate();
			}
		}
	}

	/** Runs the task on the event dispatch thread, later. */
	public static void invokeLater(@NotNull Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	/** Puts the buttons into one group, so only one of them is selected. */
	public static void groupRadioButtons(@NotNull AbstractButton... buttons) {
		ButtonGroup group = new ButtonGroup();
		for (AbstractButton button : buttons) {
			group.add(button);
		}
	}

	/** Takes over what the user is typing inside the component: running table edits end, typed numbers are read. */
	public static void commitChanges(@NotNull Component component) {
		if (component instanceof JTable) {
			JTable table = (JTable) component;
			if (table.isEditing()) {
				table.getCellEditor().stopCellEditing();
			}
		} else if (component instanceof JFormattedTextField) {
			JFormattedTextField field = (JFormattedTextField) component;
			if (field.isEditValid()) {
				try {
					field.commitEdit();
				} catch (java.text.ParseException e) {
					// the last valid value stays
				}
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				commitChanges(child);
			}
		}
	}

	/**
	 * Asks the user for a name.
	 *
	 * @param initialName proposed in the field; null for an empty field
	 * @return the trimmed name, or null when the user cancelled or entered nothing
	 */
	@Nullable
	public static String queryNewName(@Nullable UIContext context, @Nullable String initialName, @Nullable Data<?> title) {
		Component parent = context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
		Object input = JOptionPane.showInputDialog(parent, "Name:", DisplayDataFormatContextManager.toDisplayString(title),
				JOptionPane.QUESTION_MESSAGE, null, null, initialName == null ? "" : initialName);
		String name = input == null ? null : input.toString().trim();
		return name == null || name.isEmpty() ? null : name;
	}

	/** An image of the size, with or without transparency. */
	@NotNull
	public static BufferedImage createBufferedImage(int width, int height, boolean transparent) {
		return new BufferedImage(Math.max(1, width), Math.max(1, height), transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	/** The image as PNG data. */
	@NotNull
	public static byte[] transformImageToPNG(@NotNull Image image) {
		BufferedImage buffered;
		if (image instanceof BufferedImage) {
			buffered = (BufferedImage) image;
		} else {
			buffered = createBufferedImage(image.getWidth(null), image.getHeight(null), true);
			java.awt.Graphics2D g = buffered.createGraphics();
			try {
				g.drawImage(image, 0, 0, null);
			} finally {
				g.dispose();
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(buffered, "png", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * Runs the fetcher until it reports (through the flag) that all values are there, or the time is up. On the event
	 * dispatch thread, events go on being handled while it waits, so values delivered there arrive.
	 *
	 * @param timeOut in milliseconds
	 */
	public static void ensureAllValuesFetched(long timeOut, @NotNull AtomicBoolean allFetched, @NotNull Runnable fetcher) {
		long end = System.currentTimeMillis() + timeOut;
		if (SwingUtilities.isEventDispatchThread()) {
			fetcher.run();
			if (allFetched.get()) {
				return;
			}
			java.awt.SecondaryLoop loop = java.awt.Toolkit.getDefaultToolkit().getSystemEventQueue().createSecondaryLoop();
			javax.swing.Timer timer = new javax.swing.Timer(50, null);
			timer.addActionListener(e -> {
				fetcher.run();
				if (allFetched.get() || System.currentTimeMillis() >= end) {
					timer.stop();
					loop.exit();
				}
			});
			timer.start();
			loop.enter();
			return;
		}
		do {
			try {
				SwingUtilities.invokeAndWait(fetcher);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			} catch (java.lang.reflect.InvocationTargetException e) {
				throw new IllegalStateException(e.getCause());
			}
			if (allFetched.get()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}
}
