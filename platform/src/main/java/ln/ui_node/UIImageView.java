/*
 * UI node holding an image and the Swing icon converted once from the image's symbol at
 * construction. The icon goes into a label added to this node, and getIcon returns that same
 * instance.
 */
package ln.ui_node;

import javax.swing.Icon;
import javax.swing.JLabel;

import com.calnolio.lisa.util.SymbolUtil;

import ln.base_data.other.Image;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UI node showing an image (blank where the image's symbol has no icon).
 */
public class UIImageView extends UINode {

	private final Image image;
	@Nullable
	private final Icon icon;

	private UIImageView(@NotNull Image image) {
		this.image = image;
		this.icon = SymbolUtil.toSwingIcon(image.getSymbol());
		add(new JLabel(icon));
	}

	@NotNull
	public static UIImageView create(@NotNull Image image) {
		return new UIImageView(image);
	}

	@NotNull
	public Image getImage() {
		return image;
	}

	@Nullable
	public Icon getIcon() {
		return icon;
	}
}
