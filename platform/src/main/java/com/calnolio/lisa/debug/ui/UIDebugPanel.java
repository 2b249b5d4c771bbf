/*
 * Builds a JTree that mirrors a component hierarchy, with one node per component labelled by
 * class, name, position, size and hidden state, and shows it in a dialog. The tree is built once
 * when the panel is made, so later changes to the window are not reflected.
 */
package com.calnolio.lisa.debug.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;

/**
 * Shows the component tree of a window (class, name, bounds, visibility) for UI debugging.
 */
public class UIDebugPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public UIDebugPanel(@NotNull Component root) {
		super(new BorderLayout());
		JTree tree = new JTree(createNode(root));
		// getRowCount grows as rows expand, so the loop also reaches children that appear after
		// their parent opens, and it ends with the whole tree expanded.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		add(new JScrollPane(tree), BorderLayout.CENTER);
		setPreferredSize(new Dimension(700, 500));
	}

	/** Opens a dialog with the component tree of the context's window. */
	public static void showDebugDialog(@NotNull UIContext context) {
		Window window = context.getXWindow().getWindow();
		JDialog dialog = new JDialog(window, "UI-Debug: " + window.getClass().getSimpleName());
		// Each call builds a new dialog, so disposing on close frees it.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.getContentPane().add(new UIDebugPanel(window));
		dialog.pack();
		dialog.setLocationRelativeTo(window);
		dialog.setVisible(true);
	}

	private static DefaultMutableTreeNode createNode(Component component) {
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(describe(component));
		// Only Containers have children; any other component becomes a leaf, and each child is
		// described by a recursive call.
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				node.add(createNode(child));
			}
		}
		return node;
	}

	private static String describe(Component c) {
		// A visible, unnamed JButton at 10,5 with size 80x25 gives "javax.swing.JButton [10,5
		// 80x25]". A name adds " 'name'", and a hidden component adds ", hidden".
		return c.getClass().getName() + (c.getName() != null ? " '" + c.getName() + "'" : "") + " [" + c.getX() + ","
				+ c.getY() + " " + c.getWidth() + "x" + c.getHeight() + (c.isVisible() ? "" : ", hidden") + "]";
	}
}
