package com.calnolio.sarah.database.model.tree.multidimension;

import java.util.Iterator;
import java.util.function.Predicate;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.other.Skin;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * One tree of a multidimensional tree: the tree of one combination of dimension elements (e.g. a
 * group in a time level).
 */
public interface InnerMultidimensionalTree extends Tree, DomainIdentifiable {

	@NotNull
	@Override
	TaskableFolderNode getRoot();

	@NotNull
	MultidimensionalTree getParentMultiDimensionalTree();

	@NotNull
	DimensionKey getDimensionKey();

	boolean containsDimension(@NotNull TreeDimension dimension);

	/**
	 * The element of the dimension the tree belongs to.
	 *
	 * @throws IllegalArgumentException if the tree has no such dimension
	 */
	@NotNull
	<T extends Identifiable> T getDimensionElement(@NotNull TreeDimension dimension);

	@NotNull
	Name getName();

	@NotNull
	Skin getSkin();

	@NotNull
	NameData.NameDataType<?> getNameDataType();

	@NotNull
	Permission getPermission(boolean write);

	/** The nodes of the tree (depth first) that the filter accepts. */
	@NotNull
	Iterator<Node> getIterator(@NotNull Predicate<Node> filter);
}
