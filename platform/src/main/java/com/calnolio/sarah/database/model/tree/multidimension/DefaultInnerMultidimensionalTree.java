/*
 * Holds the tree of one dimension key, made of a persistent parent, the key and a taskable folder
 * root. These are stored in three slots after the superclass fields and read through the change
 * manager of the current transaction. The constructor names the tree after the key's dimension
 * elements, then creates or adopts the root. Permission, addable children and workspace ID all
 * come from the parent multidimensional tree, so this tree adds no rules of its own. Killing it
 * kills the root first and then drops the domain ID.
 */
package com.calnolio.sarah.database.model.tree.multidimension;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Predicate;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableFolderNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.shared.misc.TreeDimension;

import ln.base_data.other.Skin;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

/**
 * The tree of one dimension key of a multidimensional tree; its root is a taskable folder.
 */
public class DefaultInnerMultidimensionalTree extends DefaultIdentifiable implements InnerMultidimensionalTree {

	/**
	 * Offsets are relative to the superclass's field count, and read, write and the _ln_ methods
	 * all add that count; changing these values changes which stored value each slot maps to.
	 */
	private static final int PARENT = 0;
	private static final int KEY = 1;
	private static final int ROOT = 2;
	private static final int OWN_FIELD_COUNT = 3;

	private MultidimensionalTree parent;
	private DimensionKey dimensionKey;
	private TaskableFolderNode root;

	/**
	 * A tree with a new root folder, named after the dimension elements (or the fixed root name of
	 * the tree kind).
	 */
	public DefaultInnerMultidimensionalTree(@NotNull MultidimensionalTree parent, @NotNull DimensionKey key) {
		this(parent, key, null);
	}

	/** A tree with the given root (e.g. one read from XML); null makes a new root folder. */
	public DefaultInnerMultidimensionalTree(@NotNull MultidimensionalTree parent, @NotNull DimensionKey key,
			TaskableFolderNode root) {
		super();
		Transaction txn = Transaction.current();
		write(parent, PARENT, txn);
		write(key, KEY, txn);
		// The name is set before the root is made, because a root without a fixed name takes the
		// tree's own name from getNameData.
		setNameWithoutFiring(Name.valueOf(buildName(key)));
		// Without a given root, a new folder is made and named by the configuration's fixed root
		// name where there is one, else by the tree's name; a key with one element named Sales and
		// no fixed name gives a root named Sales.
		if (root == null) {
			NameData<?> fixed = parent.getMultidimensionaltreeConfiguration().getFixedRootFolderName();
			root = new TaskableFolderNode(fixed != null ? fixed : getNameData());
		}
		// The root is linked to this tree before it is stored, whether it was given or new.
		root.setTree(this);
		write(root, ROOT, txn);
		handleDomainID();
	}

	public DefaultInnerMultidimensionalTree(LogConstructorElement element) {
		super(element);
	}

	public DefaultInnerMultidimensionalTree(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Joins the names of the key's elements with " / " in the map's order, which for an EnumMap is
	 * the declaration order of the dimensions. An element not found in the current model shows its
	 * object ID instead, so a found element named Sales and a missing one with ID 42 give "Sales /
	 * 42".
	 */
	private static String buildName(DimensionKey key) {
		StringJoiner name = new StringJoiner(" / ");
		for (Map.Entry<TreeDimension, Long> entry : key.getElements().entrySet()) {
			name.add(IdentifiableManager.current().getIdentifiableOptional(entry.getValue())
					.map(Identifiable::getNameAsString).orElse(Long.toString(entry.getValue())));
		}
		return name.toString();
	}

	@NotNull
	@Override
	public TaskableFolderNode getRoot() {
		return (TaskableFolderNode) read(ROOT, Transaction.current());
	}

	@NotNull
	@Override
	public List<Node> getChildren() {
		// The root is the only child, so a walk down from the tree reaches the nodes through it.
		return Collections.singletonList(getRoot());
	}

	@NotNull
	@Override
	public MultidimensionalTree getParentMultiDimensionalTree() {
		return (MultidimensionalTree) read(PARENT, Transaction.current());
	}

	@NotNull
	@Override
	public DimensionKey getDimensionKey() {
		return (DimensionKey) read(KEY, Transaction.current());
	}

	@Override
	public boolean containsDimension(@NotNull TreeDimension dimension) {
		return getDimensionKey().containsDimension(dimension);
	}

	@NotNull
	@Override
	public <T extends Identifiable> T getDimensionElement(@NotNull TreeDimension dimension) {
		// A null object ID means the key has no element of this dimension, and that case is
		// rejected before any lookup.
		Long oid = getDimensionKey().getObjectID(dimension);
		if (oid == null) {
			throw new IllegalArgumentException("tree has no dimension " + dimension);
		}
		return IdentifiableManager.current().getIdentifiableThrowRuntimeException(oid);
	}

	@NotNull
	@Override
	public Name getName() {
		return getNameData().getGlobalName();
	}

	@NotNull
	@Override
	public Skin getSkin() {
		return Skin.valueOf(getNameData());
	}

	@NotNull
	@Override
	public NameData.NameDataType<?> getNameDataType() {
		return (NameData.NameDataType<?>) getNameData().getDataType();
	}

	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		// Access to an inner tree is decided by its parent, so the trees of one multidimensional
		// tree can't differ in permission.
		return getParentMultiDimensionalTree().getPermission(write);
	}

	@Override
	public boolean hasRQLPermission(boolean write) {
		return SecurityManager.current().hasPermission(getPermission(write));
	}

	@NotNull
	@Override
	public AddableChildrenConfig getAddableChildrenConfig() {
		// Which nodes may be added comes from the parent's configuration, shared by all its inner
		// trees.
		return getParentMultiDimensionalTree().getMultidimensionaltreeConfiguration().getAddableChildrenConfig();
	}

	@Override
	public long getWorkspaceOID() {
		// The workspace is the parent, so its object ID is returned, not this tree's.
		return getParentMultiDimensionalTree().getObjectID();
	}

	@NotNull
	@Override
	public Iterator<Node> getIterator(@NotNull Predicate<Node> filter) {
		// Takes a plain Predicate, unlike the NodeFilter of Tree, and wraps the root's tree
		// iterator in a FilterIterator whose accept asks the filter about each node.
		return new IteratorUtil.FilterIterator<Node>(getRoot().getTreeIterator()) {
			@Override
			public boolean accept(Node node) {
				return filter.test(node);
			}
		};
	}

	@Override
	public int createDomainID() {
		// Domain IDs of inner trees are created, registered and removed by the workspace domain ID
		// manager of the current model root.
		return ModelRoot.current().getAbstractWorkspaceDomainIDManager().createDomainID(this);
	}

	@Override
	public void registerDomainID() {
		ModelRoot.current().getAbstractWorkspaceDomainIDManager().registerDomainID(this);
	}

	@Override
	public void removeDomainID() {
		ModelRoot.current().getAbstractWorkspaceDomainIDManager().removeDomainID(this);
	}

	@Override
	protected void doKill(java.util.Set<com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint> hints) {
		// The root is killed first, then the domain ID is released, and only then does the
		// superclass kill this object.
		getRoot().kill();
		removeDomainID();
		super.doKill(hints);
	}

	/**
	 * Shifts the slot past the superclass fields; with 4 superclass fields, ROOT is read at index
	 * 6.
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
	 * Raw access for the persistence layer that bypasses the change manager and returns the
	 * backing field; indices past the three own slots fail.
	 */
	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case PARENT: return parent;
			case KEY: return dimensionKey;
			case ROOT: return root;
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - base) {
			case PARENT: parent = (MultidimensionalTree) value; return;
			case KEY: dimensionKey = (DimensionKey) value; return;
			case ROOT: root = (TaskableFolderNode) value; return;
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
			case PARENT: return "parent";
			case KEY: return "dimensionKey";
			case ROOT: return "root";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		// None of the three own fields is swapped, and indices past them fail.
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
