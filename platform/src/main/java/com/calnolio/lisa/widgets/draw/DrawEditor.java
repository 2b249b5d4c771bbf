/*
 * Shows a DrawModel's background, stretched to the model's size, with each layer painted over it
 * in list order, and lays itself out and repaints again whenever the model reports a change. A
 * popup menu, offered only while usable, loads a background file into the model or removes the
 * last layer in the list. The popup's load action keeps the file's bytes in the model and decodes
 * the image here only to take its pixel size, so the model's size follows the chosen image.
 */
package com.calnolio.lisa.widgets.draw;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import com.calnolio.lisa.widgets.Usable;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a {@link DrawModel}: the background and the layers over it. While usable, its context menu
 * loads a new background image and removes the top layer.
 */
public class DrawEditor extends JComponent implements Usable {

	private static final long serialVersionUID = 1L;

	private final DrawModel drawModel = new DrawModel();
	private boolean usable = true;

	public DrawEditor() {
		// Each model change, including setSize, triggers revalidate so the preferred size is asked
		// for again and an enclosing scroll pane adapts, then repaint.
		drawModel.addChangeListener(e -> {
			revalidate();
			repaint();
		});
		// Both press and release are checked because platforms differ in which of them is the
		// popup trigger.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
		});
	}

	@NotNull
	public DrawModel getDrawModel() {
		return drawModel;
	}

	public boolean isChanged() {
		return drawModel.isChanged();
	}

	public void clearChanged() {
		drawModel.clearChanged();
	}

	@Override
	public void setUsable(boolean usable) {
		this.usable = usable;
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	@Override
	public Dimension getPreferredSize() {
		// With no size set on the model this is 0 by 0, since the model's width and height start
		// at zero.
		return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(drawModel.getWidth(), drawModel.getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawing goes to a copy, so settings a layer changes do not reach the caller's Graphics;
		// the copy is disposed at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		if (drawModel.getBackground() != null) {
			// Scaled to the model's size, e.g. an 800 by 600 image with size 400 by 300 is drawn
			// at half scale.
			g2.drawImage(drawModel.getBackground(), 0, 0, drawModel.getWidth(), drawModel.getHeight(), null);
		}
		// The first child is painted first and the last one ends on top, which is why the top
		// layer is the last element.
		for (Drawable drawable : drawModel.getChildren()) {
			drawable.paint(g2);
		}
		g2.dispose();
	}

	private void showPopup(MouseEvent e) {
		if (!e.isPopupTrigger() || !usable) {
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		JMenuItem load = new JMenuItem("Hintergrundbild laden...");
		load.addActionListener(a -> loadBackground());
		menu.add(load);
		JMenuItem remove = new JMenuItem("Oberste Ebene entfernen");
		remove.setEnabled(!drawModel.getChildren().isEmpty());
		remove.addActionListener(a -> drawModel.remove(drawModel.getChildren().get(drawModel.getChildren().size() - 1)));
		menu.add(remove);
		menu.show(this, e.getX(), e.getY());
	}

	private void loadBackground() {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			// The decode is used only for the size; a file no reader recognises gives null, turned
			// into an IOException so the model stays unchanged and the error dialog shows.
			java.awt.image.BufferedImage image = ImageIO.read(file);
			if (image == null) {
				throw new IOException("no image: " + file);
			}
			// Both calls fire a change, so listeners see the new background before the new size.
			drawModel.setBackgroundData(data);
			drawModel.setSize(image.getWidth(), image.getHeight());
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage(), "Hintergrundbild laden", JOptionPane.ERROR_MESSAGE);
		}
	}
}
