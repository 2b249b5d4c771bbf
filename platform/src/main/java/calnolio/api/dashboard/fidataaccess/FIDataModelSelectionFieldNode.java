package calnolio.api.dashboard.fidataaccess;

import javax.swing.tree.DefaultMutableTreeNode;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A node of the tree from which the user picks a category: a folder, or a leaf holding a
 * category.
 */
public class FIDataModelSelectionFieldNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String name;
	@Nullable
	private final FICategory category;

	private FIDataModelSelectionFieldNode(@NotNull String name, @Nullable FICategory category) {
		super(name, category == null);
		this.name = name;
		this.category = category;
	}

	@NotNull
	public static FIDataModelSelectionFieldNode createFolder(@NotNull UIText name) {
		return new FIDataModelSelectionFieldNode(name.toString(), null);
	}

	@NotNull
	public static FIDataModelSelectionFieldNode createNode(@NotNull String name, @NotNull FICategory category) {
		return new FIDataModelSelectionFieldNode(name, category);
	}

	/** The category of a leaf; null for a folder. */
	@Nullable
	public FICategory getCategory() {
		return category;
	}

	public boolean isFolder() {
		return category == null;
	}

	@Override
	public String toString() {
		return name;
	}
}
