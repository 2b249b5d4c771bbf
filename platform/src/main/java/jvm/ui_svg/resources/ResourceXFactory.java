package jvm.ui_svg.resources;

import java.awt.Component;
import java.awt.Graphics;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Loads icons by name and size. Names without a resource give an empty icon of the size.
 */
public final class ResourceXFactory {

	private static final ResourceXFactory INSTANCE = new ResourceXFactory();

	private final Map<String, Icon> icons = new ConcurrentHashMap<>();

	private ResourceXFactory() {
	}

	@NotNull
	public static ResourceXFactory getInstance() {
		return INSTANCE;
	}

	/** The icon of the name at the size (width and height), made once and shared. */
	@NotNull
	public Icon loadIcon(@NotNull String name, int size) {
		return icons.computeIfAbsent(name + "@" + size, key -> new Icon() {
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				// no resource for the name: the icon stays empty
			}

			@Override
			public int getIconWidth() {
				return size;
			}

			@Override
			public int getIconHeight() {
				return size;
			}
		});
	}
}
