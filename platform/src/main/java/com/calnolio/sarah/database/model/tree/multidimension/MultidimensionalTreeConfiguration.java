package com.calnolio.sarah.database.model.tree.multidimension;

import java.util.List;

import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What kind of multidimensional tree a tree is: its dimensions, what may be added to its trees and
 * which rules apply.
 */
public interface MultidimensionalTreeConfiguration {

	@NotNull
	List<TreeDimension> getTreeDimensions();

	@NotNull
	NodeInfoContainer.TreeInfo.TreeType getTreeType();

	@NotNull
	UIName getTreeTypeName();

	@NotNull
	Symbol getSymbol();

	boolean isTreeKillable();

	boolean isLicensed();

	boolean isAddableChildrenConfigEditable();

	@NotNull
	AddableChildrenConfig getAddableChildrenConfig();

	void setAddableChildrenConfig(@NotNull AddableChildrenConfig addableChildrenConfig);

	/** The name every root folder of the trees has; null where the roots are named freely. */
	@Nullable
	NameData getFixedRootFolderName();

	/**
	 * Checks rules of the kind for adding the node to the tree.
	 *
	 * @throws RuntimeException (e.g. IllegalUserActionException) if the node may not be added
	 */
	void checkSpecialConstraints(@NotNull InnerMultidimensionalTree tree, @NotNull Node nodeToAdd);

	/** The configuration as XML element. */
	@NotNull
	LNElement getLNXMLElement(@NotNull String tagName);
}
