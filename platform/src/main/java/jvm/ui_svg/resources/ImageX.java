package jvm.ui_svg.resources;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Large images of the user interface, such as the picture beside a wizard's text. Images without a resource are
 * drawn as empty areas of their size.
 */
public enum ImageX {

	WizardImage(64, 64),
	/** A sample scanned bill, shown by the demo drill-down. */
	FAKED_BILL(420, 595);

	private final int width;
	private final int height;

	ImageX(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The image as an icon. */
	@NotNull
	public Icon getIcon() {
		return new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// the image has no resource: its area stays empty
			}

			@Override
			public int getIconWidth() {
				return width;
			}

			@Override
			public int getIconHeight() {
				return height;
			}
		};
	}
}
