/*
 * Paints the context's window into an RGB image and shows it in a dialog. Dragging the mouse shows
 * a red frame on top of the picture, and releasing the mouse draws that frame into the image
 * itself. The copy and save buttons both work on that one image, so they include every frame drawn
 * so far. ImageSelection hands the image to the system clipboard.
 */
package com.calnolio.lisa.doc.editor;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.AbstractUserAction;

import ln.base_data.i18n.UIText;

/**
 * Takes a picture of the context's window and lets the user mark areas in it with red frames
 * (drag the mouse), then copy it to the clipboard or save it as PNG.
 */
public class EditScreenShotUserAction extends AbstractUserAction {

	public EditScreenShotUserAction(UIContext uiContext) {
		super(uiContext, UIText.DE("Bildschirmfoto bearbeiten..."));
	}

	@Override
	protected void execute(ActionEvent e) {
		Window window = getUIContext().getXWindow().getWindow();
		// BufferedImage rejects a width or height of zero, so a window that is not laid out yet
		// (e.g. 0 by 0) still gets a 1 by 1 image.
		BufferedImage image = new BufferedImage(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
				BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		// paintAll draws the window with all its child components into the image.
		window.paintAll(g);
		g.dispose();
		showEditor(window, image);
	}

	private static void showEditor(Window owner, BufferedImage image) {
		JDialog dialog = new JDialog(owner, "Bildschirmfoto");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JComponent canvas = new JComponent() {
			private static final long serialVersionUID = 1L;
			// The frame being dragged, drawn only on screen by paintComponent; null while no drag
			// is going on.
			private Rectangle dragged;

			{
				setPreferredSize(new Dimension(image.getWidth(), image.getHeight()));
				// One adapter serves as both the mouse and the mouse-motion listener, so the press
				// and the drags share startX and startY.
				MouseAdapter mouse = new MouseAdapter() {
					private int startX;
					private int startY;

					@Override
					public void mousePressed(MouseEvent ev) {
						startX = ev.getX();
						startY = ev.getY();
					}

					@Override
					public void mouseDragged(MouseEvent ev) {
						// Taking the minimum and the absolute difference lets a drag go in any
						// direction: a start at (50, 40) and the cursor at (20, 60) give x 20, y
						// 40, width 30, height 20.
						dragged = new Rectangle(Math.min(startX, ev.getX()), Math.min(startY, ev.getY()),
								Math.abs(ev.getX() - startX), Math.abs(ev.getY() - startY));
						repaint();
					}

					@Override
					public void mouseReleased(MouseEvent ev) {
						// Frames of 2 pixels or less in either direction are dropped, so a plain
						// click leaves no mark. Larger frames are drawn into the image for good.
						if (dragged != null && dragged.width > 2 && dragged.height > 2) {
							Graphics2D ig = image.createGraphics();
							ig.setColor(Color.RED);
							ig.setStroke(new BasicStroke(3f));
							ig.draw(dragged);
							ig.dispose();
						}
						// Clearing the frame stops paintComponent from drawing it a second time
						// over the one now in the image.
						dragged = null;
						repaint();
					}
				};
				addMouseListener(mouse);
				addMouseMotionListener(mouse);
			}

			@Override
			protected void paintComponent(Graphics graphics) {
				graphics.drawImage(image, 0, 0, null);
				if (dragged != null) {
					Graphics2D g2 = (Graphics2D) graphics;
					g2.setColor(Color.RED);
					g2.setStroke(new BasicStroke(3f));
					g2.draw(dragged);
				}
			}
		};
		JButton copy = new JButton("In die Zwischenablage kopieren");
		copy.addActionListener(ev -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(image), null));
		JButton save = new JButton("Speichern...");
		save.addActionListener(ev -> save(dialog, image));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(copy);
		buttons.add(save);
		dialog.getContentPane().add(new JScrollPane(canvas), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
	}

	private static void save(JDialog dialog, BufferedImage image) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(new FileNameExtensionFilter("PNG", "png"));
		if (chooser.showSaveDialog(dialog) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = chooser.getSelectedFile();
		// Adds ".png" where the chosen name lacks it, ignoring case: "shot" becomes "shot.png",
		// while "Shot.PNG" stays as it is.
		if (!file.getName().toLowerCase().endsWith(".png")) {
			file = new File(file.getPath() + ".png");
		}
		try {
			ImageIO.write(image, "png", file);
		} catch (IOException ex) {
			// A failed write shows the exception's message in an error box. A cancelled chooser
			// returns before this point without a message.
			JOptionPane.showMessageDialog(dialog, ex.getMessage(), "Speichern", JOptionPane.ERROR_MESSAGE);
		}
	}

	/** An image on the clipboard. */
	private static final class ImageSelection implements Transferable {
		private final Image image;

		ImageSelection(Image image) {
			this.image = image;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return image;
		}
	}
}
