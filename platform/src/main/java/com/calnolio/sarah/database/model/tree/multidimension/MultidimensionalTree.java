/*
 * Keeps a workspace that maps dimension keys to inner trees in a persistent linked hash map, along
 * with the configuration that sets the kind of tree. Both values sit in two slots after the
 * superclass fields and go through the change manager of the current transaction. Inner trees are
 * made on demand by getOrCreateTree, removed by removeTree and killed along with the workspace.
 * Creating or removing a tree and renaming the workspace schedule a model edit event. XML is
 * split: getLNXMLElement writes the workspace and configuration, writeInnerTrees adds the inner
 * trees, and the XML constructor reads both back.
 */
package com.calnolio.sarah.database.model.tree.multidimension;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.TreeXMLUtil;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.shared.misc.MultidimensionalTreeSectionClass;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.other.Skin;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentLinkedHashMap;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A workspace of trees over several dimensions: for each combination of dimension elements (a
 * dimension key, e.g. a group in a time level) it holds one inner tree. The configuration tells
 * the kind of tree.
 */
public class MultidimensionalTree extends AbstractPermissionDependentWorkspace implements Workspace {

	/**
	 * Offsets past the superclass fields: the configuration comes first and the map of inner trees
	 * second.
	 */
	private static final int CONFIGURATION = 0;
	private static final int TREES = 1;
	private static final int OWN_FIELD_COUNT = 2;

	private MultidimensionalTreeConfiguration configuration;
	private PersistentLinkedHashMap<DimensionKey, InnerMultidimensionalTree> trees;

	public MultidimensionalTree(@NotNull MultidimensionalTreeConfiguration configuration) {
		super();
		Transaction txn = Transaction.current();
		write(configuration, CONFIGURATION, txn);
		// Each workspace gets its own empty map, so getTree on a fresh workspace returns null for
		// any key.
		write(new PersistentLinkedHashMap<DimensionKey, InnerMultidimensionalTree>(), TREES, txn);
	}

	/**
	 * Reads the tree written by getLNXMLElement: the configuration, then the inner trees the element
	 * holds (see {@link #readInnerTrees}).
	 */
	public MultidimensionalTree(@NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		// The configuration must be stored before readInnerTrees runs, because that method asks it
		// which inner trees to create, and a new inner tree without a root reads it for the root
		// name.
		write(readConfiguration(element.getChild("Configuration")), CONFIGURATION, txn);
		// The map must also exist before readInnerTrees puts trees into it.
		write(new PersistentLinkedHashMap<DimensionKey, InnerMultidimensionalTree>(), TREES, txn);
		readInnerTrees(element);
	}

	/** Reads each inner tree of the element (written by {@link #writeInnerTrees}) whose creation the configuration allows. */
	public void readInnerTrees(@NotNull LNElement element) {
		MultidimensionalTreeConfiguration config = getMultidimensionaltreeConfiguration();
		for (LNElement treeElement : element.getChildren("InnerMultiDimensionalTree")) {
			// Only configurations that extend the abstract base can skip an element; any other
			// configuration creates every inner tree.
			if (config instanceof AbstractMultidimensionalTreeConfiguration
					&& !((AbstractMultidimensionalTreeConfiguration) config).doCreateChild(treeElement)) {
				continue;
			}
			Map<TreeDimension, Long> dims = new EnumMap<>(TreeDimension.class);
			for (LNElement dim : treeElement.getChildren("Dimension")) {
				// Each Dimension child gives an enum name and an object ID; a name that is not a
				// TreeDimension constant makes valueOf throw and stops the whole read.
				dims.put(TreeDimension.valueOf(XMLUtil.getString(dim, "name")), XMLUtil.getLong(dim, "oid"));
			}
			LNElement rootElement = treeElement.getChild("InnerRoot");
			// A missing InnerRoot gives null, so the inner tree makes a new root folder; a present
			// one must read as a TaskableFolderNode, or the cast fails.
			TaskableFolderNode root = rootElement == null ? null : (TaskableFolderNode) TreeXMLUtil.readTree(rootElement);
			DimensionKey key = new DimensionKey(dims);
			// A later element with an equal key replaces the earlier tree in the map, because keys
			// are equal when their elements are.
			trees().put(key, new DefaultInnerMultidimensionalTree(this, key, root));
		}
	}

	public MultidimensionalTree(LogConstructorElement element) {
		super(element);
	}

	public MultidimensionalTree(InstanceConstructorElement element) {
		super(element);
	}

	private static MultidimensionalTreeConfiguration readConfiguration(LNElement element) {
		// A missing Configuration child fails at once; otherwise the class named in its class
		// attribute is loaded and built with its LNElement constructor, as TreeXMLUtil does for
		// nodes.
		if (element == null) {
			throw new IllegalArgumentException("multidimensional tree without configuration");
		}
		String className = element.getAttribute("class");
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(LNElement.class);
			constructor.setAccessible(true);
			return (MultidimensionalTreeConfiguration) constructor.newInstance(element);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("can't read tree configuration " + className, e);
		} catch (InvocationTargetException e) {
			// An exception from the constructor is unwrapped: runtime exceptions pass through
			// unchanged, and checked ones are wrapped together with the class name.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalArgumentException("can't read tree configuration " + className, e.getCause());
		}
	}

	@SuppressWarnings("unchecked")
	private Map<DimensionKey, InnerMultidimensionalTree> trees() {
		return (Map<DimensionKey, InnerMultidimensionalTree>) read(TREES, Transaction.current());
	}

	@NotNull
	public MultidimensionalTreeConfiguration getMultidimensionaltreeConfiguration() {
		return (MultidimensionalTreeConfiguration) read(CONFIGURATION, Transaction.current());
	}

	/** The inner tree of the key; null where there is none yet. */
	@Nullable
	public InnerMultidimensionalTree getTree(@NotNull DimensionKey key) {
		return trees().get(key);
	}

	/** The inner tree of the key, made where there is none yet. */
	@NotNull
	public InnerMultidimensionalTree getOrCreateTree(@NotNull DimensionKey key) {
		// The lookup is by an equal key, not the same key object, so repeated calls with equal
		// keys return the one tree; only a newly made tree is put in the map and announced.
		InnerMultidimensionalTree tree = trees().get(key);
		if (tree == null) {
			tree = new DefaultInnerMultidimensionalTree(this, key);
			trees().put(key, tree);
			scheduleModelEditEvent();
		}
		return tree;
	}

	/** Kills the inner tree of the key with all its nodes. */
	public void removeTree(@NotNull DimensionKey key) {
		// Removing an absent key does nothing and fires no event; a found tree is killed after it
		// leaves the map.
		InnerMultidimensionalTree tree = trees().remove(key);
		if (tree != null) {
			tree.kill();
			scheduleModelEditEvent();
		}
	}

	/** The inner trees in the order they were made. */
	@NotNull
	public Iterator<InnerMultidimensionalTree> getTreeIterator() {
		// Copies the values first, so trees made or removed during iteration don't change what the
		// iterator yields.
		return new ArrayList<>(trees().values()).iterator();
	}

	@NotNull
	public Name getName() {
		return getNameData().getGlobalName();
	}

	public void setName(@NotNull NameData<?> name) {
		// The event is scheduled only when setNameWithoutFiring reports that the name changed.
		if (setNameWithoutFiring(name)) {
			scheduleModelEditEvent();
		}
	}

	@NotNull
	public Skin getSkin() {
		return Skin.valueOf(getNameData());
	}

	/** The symbol set for the tree, else that of its kind. */
	@NotNull
	@Override
	public Symbol getSymbol() {
		Symbol own = super.getSymbol();
		// A NIL own symbol falls back to the symbol of the configuration.
		return own.isNIL() ? getMultidimensionaltreeConfiguration().getSymbol() : own;
	}

	/** Trees are opened by the tree permission of their object ID. */
	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		return SarahPermissions.TreePermissions.create(getObjectID(), write);
	}

	@Override
	public SectionClass getSectionClass() {
		// Read permission is checked for the current user at the moment the section class is
		// built.
		MultidimensionalTreeConfiguration config = getMultidimensionaltreeConfiguration();
		// the section's root stands for this tree (see MultidimensionalTreeDMGImpl), whose inner tree is fetched before a node is made there
		return new MultidimensionalTreeSectionClass(Long.toString(getObjectID()), getNameData(), getSymbol(),
				SecurityManager.current().hasPermission(getPermission(false)), true, getObjectID(), getObjectID(),
				config.isTreeKillable(), config.getTreeDimensions());
	}

	/** The tree with its configuration; its inner trees are written apart (see {@link #writeInnerTrees}). */
	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = super.getLNXMLElement(tagName);
		// The configuration goes into a Configuration child, which the XML constructor requires;
		// without it, reading fails.
		element.addChild(getMultidimensionaltreeConfiguration().getLNXMLElement("Configuration"));
		return element;
	}

	/** Adds the inner trees with their nodes to the element. */
	public void writeInnerTrees(@NotNull LNElement element) {
		// Writes one element per inner tree, with a Dimension child for each key element and the
		// root under InnerRoot, the layout readInnerTrees expects; a key with two elements gives
		// two Dimension children.
		for (InnerMultidimensionalTree tree : trees().values()) {
			LNElement treeElement = new LNElement("InnerMultiDimensionalTree");
			for (Map.Entry<TreeDimension, Long> dim : tree.getDimensionKey().getElements().entrySet()) {
				treeElement.addChild(new LNElement("Dimension").setAttribute("name", dim.getKey().name())
						.setAttribute("oid", XMLUtil.toString(dim.getValue())));
			}
			treeElement.addChild(TreeXMLUtil.writeTree(tree.getRoot(), "InnerRoot"));
			element.addChild(treeElement);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Kills each inner tree from a copy of the values, then clears the map, before the
		// superclass kills the workspace itself.
		for (InnerMultidimensionalTree tree : new ArrayList<>(trees().values())) {
			tree.kill();
		}
		trees().clear();
		super.doKill(hints);
	}

	/**
	 * Adds the superclass field count to the slot; with 5 superclass fields, TREES is read at
	 * index 6.
	 */
	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	/**
	 * Raw field access for the persistence layer by absolute index; indices past the two own slots
	 * fail.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case CONFIGURATION: return configuration;
			case TREES: return trees;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case CONFIGURATION: configuration = (MultidimensionalTreeConfiguration) value; return;
			case TREES: trees = (PersistentLinkedHashMap<DimensionKey, InnerMultidimensionalTree>) value; return;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		switch (index - base) {
			case CONFIGURATION: return "configuration";
			case TREES: return "trees";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// Neither own field is swapped, and indices past them fail.
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
