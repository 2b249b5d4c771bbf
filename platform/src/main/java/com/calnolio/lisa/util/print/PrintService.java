/*
 * Prints a scalable print handler's content, either directly through the system print dialog or
 * from a preview dialog that renders each page as an image. Both paths build a PrintPages from the
 * handler's current properties, on a page format turned by the landscape flag. The preview works
 * on a copy of the properties. Each time a check box changes, it writes a fresh copy back to the
 * handler before rendering again, so the handler's properties match what the preview shows.
 */
package com.calnolio.lisa.util.print;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.calnolio.lisa.ui.UIContext;

import ln.ui_x.XWindow;

/**
 * Prints through a print handler: a preview of the pages, where the user can switch fitting to
 * the page width and the orientation, and print.
 */
public final class PrintService {

	private PrintService() {
	}

	/**
	 * Shows the preview dialog; the chosen scaling is handed back to the print handler.
	 */
	public static void showPrintPreviewDialog(XWindow owner, UIContext uiContext, ScalablePrintHandler handler) {
		// A copy, so the check boxes change only the dialog's own object; the handler receives
		// separate copies in refresh.
		ScalablePrintProperties properties = handler.getScalablePrintProperties() == null ? new ScalablePrintProperties()
				: new ScalablePrintProperties(handler.getScalablePrintProperties());
		JDialog dialog = new JDialog(owner == null ? null : owner.getWindow(), "Druckvorschau", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
		JPanel pagesPanel = new JPanel();
		pagesPanel.setLayout(new BoxLayout(pagesPanel, BoxLayout.Y_AXIS));
		JCheckBox fitBox = new JCheckBox("An Seitenbreite anpassen", properties.isFitToPageWidth());
		JCheckBox landscapeBox = new JCheckBox("Querformat", properties.isLandscape());
		Runnable refresh = () -> {
			properties.setFitToPageWidth(fitBox.isSelected());
			properties.setLandscape(landscapeBox.isSelected());
			handler.setScalablePrintProperties(new ScalablePrintProperties(properties));
			renderPreview(handler, pagesPanel);
		};
		fitBox.addActionListener(e -> refresh.run());
		landscapeBox.addActionListener(e -> refresh.run());
		JButton printButton = new JButton("Drucken");
		printButton.addActionListener(e -> {
			// The dialog stays open when the user cancels the print dialog or printing fails.
			if (print(handler)) {
				dialog.dispose();
			}
		});
		JButton closeButton = new JButton("Schließen");
		closeButton.addActionListener(e -> dialog.dispose());
		JPanel options = new JPanel(new FlowLayout(FlowLayout.LEFT));
		options.add(fitBox);
		options.add(landscapeBox);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(printButton);
		buttons.add(closeButton);
		dialog.getContentPane().add(options, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(pagesPanel), BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// The first refresh also stores the properties in the handler, even if the user then
		// closes without changing anything.
		refresh.run();
		dialog.setSize(900, 700);
		dialog.setLocationRelativeTo(owner == null ? null : owner.getWindow());
		// The dialog is application-modal, so this blocks until it is disposed.
		dialog.setVisible(true);
	}

	/**
	 * Prints after the system print dialog.
	 *
	 * @return false when the user cancelled or printing failed
	 */
	public static boolean print(ScalablePrintHandler handler) {
		PrinterJob job = PrinterJob.getPrinterJob();
		// The pages are laid out before the print dialog opens, from the properties the handler
		// holds at that moment.
		PrintPages pages = createPages(handler);
		job.setPrintable(pages, pages.getPageFormat());
		if (!job.printDialog()) {
			return false;
		}
		try {
			job.print();
			return true;
		} catch (PrinterException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Drucken", JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/** Draws the pages into images (at 72 dpi), for a preview or for copying as a picture. */
	public static BufferedImage[] renderPages(ScalablePrintHandler handler) {
		PrintPages pages = createPages(handler);
		PageFormat format = pages.getPageFormat();
		BufferedImage[] images = new BufferedImage[pages.getPageCount()];
		for (int i = 0; i < images.length; i++) {
			// Each image covers the full paper, margins included, at one pixel per page unit,
			// which gives the 72 dpi; paintPage places the content at the imageable origin.
			images[i] = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = images[i].createGraphics();
			// A new RGB image starts black, so the page is filled white first.
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, images[i].getWidth(), images[i].getHeight());
			pages.paintPage(g, i);
			g.dispose();
		}
		return images;
	}

	private static PrintPages createPages(ScalablePrintHandler handler) {
		ScalablePrintProperties properties = handler.getScalablePrintProperties();
		// Without stored properties the page is landscape, the same default as a new
		// ScalablePrintProperties.
		boolean landscape = properties == null || properties.isLandscape();
		PageFormat format = LNPageFormat.DEFAULT_A4_LANDSCAPE_2.withLandscape(landscape).toPageFormat();
		// A 1x1 scratch image supplies a graphics for measuring the header and footer; PrintPages
		// uses it only in its constructor, so it is disposed right afterwards.
		BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		Graphics2D measuring = scratch.createGraphics();
		try {
			return new PrintPages(handler, format, measuring);
		} finally {
			measuring.dispose();
		}
	}

	private static void renderPreview(ScalablePrintHandler handler, JPanel pagesPanel) {
		pagesPanel.removeAll();
		for (BufferedImage page : renderPages(handler)) {
			JLabel label = new JLabel(new ImageIcon(page));
			label.setBorder(BorderFactory.createLineBorder(Color.GRAY));
			label.setAlignmentX(0.5f);
			pagesPanel.add(label);
			pagesPanel.add(Box.createVerticalStrut(10));
		}
		// The panel's children have changed, so it is laid out and painted again.
		pagesPanel.revalidate();
		pagesPanel.repaint();
	}
}
