/*
 * Creates and inspects multidimensional trees, whose content is kept as inner trees, one for each
 * combination of dimension elements. A DimensionKey maps each TreeDimension to the object ID of an
 * element. The key-based createMultidimensionalTree returns the root of the inner tree for a key
 * and makes that inner tree on first use. readDimensions and readDimensionElement read the key
 * back from a node or an inner tree. The kinds of tree are the MultidimensionalTreeConfiguration
 * services, matched by their dimension list. The permission and licence checks come before
 * anything is created.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.multidimension.DimensionKey;
import com.calnolio.sarah.database.model.tree.multidimension.InnerMultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree;
import com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTreeConfiguration;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MultidimensionalTreeServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The trees spanning several dimensions: one inner tree for each combination of dimension elements.
 * The kinds of such trees are the MultidimensionalTreeConfiguration services of the model.
 */
public class MultidimensionalTreeServletImpl extends AbstractIMDBServlet implements MultidimensionalTreeServlet {

	/** The elements (by resource path) of the dimensions of the inner tree the node or tree belongs to; none outside such trees. */
	@Override
	public Map<TreeDimension, URIPath> readDimensions(long treeObjectID) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(treeObjectID);
		// innerTreeOf resolves both a node and an inner tree to the inner tree; anything else
		// gives an empty map rather than an error.
		InnerMultidimensionalTree tree = innerTreeOf(identifiable);
		// A LinkedHashMap keeps the entries in the order the key hands them out.
		Map<TreeDimension, URIPath> result = new LinkedHashMap<>();
		if (tree != null) {
			for (Map.Entry<TreeDimension, Long> element : tree.getDimensionKey().getElements().entrySet()) {
				// Each element ID is looked up as an object and turned into its resource path.
				result.put(element.getKey(), IdentifiableUtil.getURIPath(ServletObjects.find(element.getValue(), Identifiable.class)));
			}
		}
		return result;
	}

	/** A new multidimensional tree of the kind spanning exactly the dimensions, in a workspace folder. */
	@Override
	public void createMultidimensionalTree(long parentObjectID, TreeDimension[] dimensions, NameData name) throws ServerAccessException {
		// Checked first, before the name, the parent or the kind is looked at.
		if (!SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung, Verzeichnisstrukturen anzulegen."));
		}
		// The cast reaches isNIL through Data; a null or NIL name is refused.
		if (name == null || ((Data<?>) name).isNIL()) {
			throw new ServerAccessException((Data) UIText.DE("Die Verzeichnisstruktur braucht einen Namen."));
		}
		// The parent is looked up as a Folder.
		Folder parent = ServletObjects.find(parentObjectID, Folder.class);
		MultidimensionalTreeConfiguration configuration = null;
		for (MultidimensionalTreeConfiguration candidate : ServiceLoader.load(MultidimensionalTreeConfiguration.class,
				MultidimensionalTreeServletImpl.class.getClassLoader())) {
			// Lists are compared, so order counts: for dimensions [A, B], a configuration listing
			// [B, A] doesn't match. The first match in service order is used.
			if (candidate.getTreeDimensions().equals(Arrays.asList(dimensions))) {
				configuration = candidate;
				break;
			}
		}
		if (configuration == null) {
			throw new ServerAccessException((Data) UIText.DE("Das Modell kennt keine Verzeichnisstruktur über die Dimensionen "
					+ Arrays.toString(dimensions) + "."));
		}
		// A kind that is found but not licensed is still refused, with its own message.
		if (!configuration.isLicensed()) {
			throw new ServerAccessException((Data) UIText.DE("Verzeichnisstrukturen dieser Art sind nicht lizenziert."));
		}
		// The new tree gets its configuration, its name and its parent, and nothing more. Its
		// inner trees are made later by the key-based overload.
		MultidimensionalTree tree = new MultidimensionalTree(configuration);
		tree.setName(name);
		tree.setParent(parent);
	}

	/** The root of the tree's inner tree for the elements, made where there is none yet (which needs the write permission and the licence of its kind). */
	@Override
	public TreeDataNode createMultidimensionalTree(long treeObjectID, Map<TreeDimension, Long> dimensionElementIDs)
			throws ServerAccessException {
		MultidimensionalTree tree = ServletObjects.find(treeObjectID, MultidimensionalTree.class);
		// Compared as sets, so order doesn't matter here, unlike when the kind is chosen: {A, B}
		// matches a kind listing [B, A]. A missing or extra dimension is refused.
		if (!new HashSet<>(tree.getMultidimensionaltreeConfiguration().getTreeDimensions()).equals(dimensionElementIDs.keySet())) {
			throw new ServerAccessException((Data) UIText.DE("'" + tree.getNameAsString() + "' spannt die Dimensionen "
					+ tree.getMultidimensionaltreeConfiguration().getTreeDimensions() + " auf."));
		}
		// An EnumMap keeps the dimensions in declaration order, so the key's map doesn't depend on
		// the order of the client's map.
		Map<TreeDimension, Long> elements = new EnumMap<>(TreeDimension.class);
		for (Map.Entry<TreeDimension, Long> entry : dimensionElementIDs.entrySet()) {
			// A dimension given without an element is refused before any lookup.
			if (entry.getValue() == null) {
				throw new ServerAccessException((Data) UIText.DE("Kein Element der Dimension " + entry.getKey().getDimensionLabel() + "."));
			}
			// Each ID is checked by loading its object, and the key stores that object's own ID.
			elements.put(entry.getKey(), ServletObjects.find(entry.getValue(), Identifiable.class).getObjectID());
		}
		DimensionKey key = new DimensionKey(elements);
		// Looked up first, because the permission to check depends on whether the inner tree still
		// has to be made.
		InnerMultidimensionalTree inner = tree.getTree(key);
		// getPermission receives whether the inner tree is missing, so making a new inner tree can
		// need a different permission from opening an existing one.
		if (!SecurityManager.current().hasPermission(tree.getPermission(inner == null))) {
			throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung für '" + tree.getNameAsString() + "'."));
		}
		if (inner == null) {
			// an unlicensed kind keeps no inner trees (its configuration drops them when the model is read)
			if (!tree.getMultidimensionaltreeConfiguration().isLicensed()) {
				throw new ServerAccessException((Data) UIText.DE("Verzeichnisstrukturen dieser Art sind nicht lizenziert."));
			}
			// Only reached for a licensed kind; getOrCreateTree makes the inner tree for the key.
			inner = tree.getOrCreateTree(key);
		}
		// The client gets the inner tree's root as a tree data node, whether the inner tree was
		// found or just made.
		return inner.getRoot().createTreeDataNode();
	}

	@Override
	public long readDimensionElement(long nodeObjectID, TreeDimension dimension) throws ServerAccessException {
		Identifiable identifiable = ServletObjects.findReadable(nodeObjectID);
		InnerMultidimensionalTree tree = innerTreeOf(identifiable);
		// Null when the object lies in no inner tree, or when its key has no element for the
		// dimension; both end in the same refusal.
		Long element = tree == null ? null : tree.getDimensionKey().getObjectID(dimension);
		if (element == null) {
			throw new ServerAccessException((Data) UIText.DE("'" + identifiable.getNameAsString() + "' liegt in keiner Verzeichnisstruktur der Dimension "
					+ dimension.getDimensionLabel() + "."));
		}
		return element;
	}

	/** The inner tree the node lies in, or the inner tree itself; null for anything else. */
	@Nullable
	private static InnerMultidimensionalTree innerTreeOf(@NotNull Identifiable identifiable) {
		// An inner tree answers for itself.
		if (identifiable instanceof InnerMultidimensionalTree) {
			return (InnerMultidimensionalTree) identifiable;
		}
		// A node answers with the tree it lies in, but only when that tree is an inner
		// multidimensional tree; nodes of other trees give null.
		if (identifiable instanceof Node && ((Node) identifiable).getTree() instanceof InnerMultidimensionalTree) {
			return (InnerMultidimensionalTree) ((Node) identifiable).getTree();
		}
		return null;
	}
}
