package com.calnolio.sarah.database.model.tree;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeSectionClass;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace holding a plain tree of nodes below one root folder. The tree section of the
 * client shows it (see {@link TreeSectionClass}), built by the generator class the tree names;
 * the tree is guarded by the tree permissions of its own object ID.
 * <p>
 * Persistent fields: 2 fields after those of AbstractPermissionDependentWorkspace.
 */
public class DefaultTree extends AbstractPermissionDependentWorkspace implements Workspace, Tree {

	private static final String ROOT_ELEMENT = "Root";
	private static final String GENERATOR_ATTRIBUTE = "sectionGenerator";

	private static final int ROOT = 0;
	private static final int SECTION_GENERATOR = 1;
	private static final int OWN_FIELD_COUNT = 2;

	private Node root;
	private String sectionGeneratorClassName;

	/**
	 * A new tree with a fixed object ID and a root folder of the same name.
	 *
	 * @param sectionGeneratorClassName the client class generating the section of the tree
	 */
	public DefaultTree(long objectID, @NotNull NameData name, @NotNull String sectionGeneratorClassName) {
		this(objectID, name, sectionGeneratorClassName, new FolderNode(name));
	}

	/** A new tree with a fixed object ID and the given root node. */
	protected DefaultTree(long objectID, @NotNull NameData name, @NotNull String sectionGeneratorClassName, @NotNull Node rootNode) {
		super(objectID, name);
		Transaction txn = Transaction.current();
		write(sectionGeneratorClassName, SECTION_GENERATOR, txn);
		attach(rootNode, txn);
	}

	/** Reads the tree written by getLNXMLElement, with all its nodes. */
	public DefaultTree(@NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		write(XMLUtil.getString(element, GENERATOR_ATTRIBUTE), SECTION_GENERATOR, txn);
		LNElement rootElement = element.getChild(ROOT_ELEMENT);
		attach(rootElement == null ? new FolderNode(getNameData()) : TreeXMLUtil.readTree(rootElement), txn);
	}

	public DefaultTree(LogConstructorElement element) {
		super(element);
	}

	public DefaultTree(InstanceConstructorElement element) {
		super(element);
	}

	private void attach(@NotNull Node rootNode, Transaction txn) {
		write(rootNode, ROOT, txn);
		rootNode.setTree(this);
	}

	@NotNull
	public String getSectionGeneratorClassName() {
		return (String) read(SECTION_GENERATOR, Transaction.current());
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = super.getLNXMLElement(tagName);
		element.setAttribute(GENERATOR_ATTRIBUTE, getSectionGeneratorClassName());
		element.addChild(TreeXMLUtil.writeTree(getRoot(), ROOT_ELEMENT));
		return element;
	}

	// >>> workspace >>>

	@Override
	public SectionClass getSectionClass() {
		return new TreeSectionClass(getObjectID(), getNameData(), getSectionGeneratorClassName(),
				getMediaDocument().isEmpty() ? null : getMediaDocument(), getSymbol(), false);
	}

	/** The client knows a plain tree as a {@link Tree} (e.g. to grant its tree permissions); subclasses by their class. */
	@NotNull
	@Override
	public String getDelegateClassName() {
		return getClass() == DefaultTree.class ? Tree.class.getName() : getClass().getName();
	}

	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		return SarahPermissions.TreePermissions.create(getObjectID(), write);
	}

	// >>> tree >>>

	@NotNull
	@Override
	public Node getRoot() {
		return (Node) read(ROOT, Transaction.current());
	}

	/** What the root folder takes. */
	@NotNull
	@Override
	public AddableChildrenConfig getAddableChildrenConfig() {
		return getRoot().getAddableChildrenConfig();
	}

	@Override
	public long getWorkspaceOID() {
		return getObjectID();
	}

	@Override
	public boolean hasRQLPermission(boolean write) {
		return com.calnolio.permission.SecurityManager.current().hasPermission(getPermission(write));
	}

	@NotNull
	@Override
	public List<Node> getChildren() {
		Node rootNode = getRoot();
		return rootNode == null ? Collections.emptyList() : Collections.singletonList(rootNode);
	}

	/** The nodes are killed with the tree. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		Node rootNode = getRoot();
		if (rootNode != null) {
			rootNode.kill();
		}
		super.doKill(hints);
	}

	// >>> persistence >>>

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

	@Override
	public Object _ln_getFieldValue(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldValue(index);
		}
		switch (index - base) {
			case ROOT: return root;
			case SECTION_GENERATOR: return sectionGeneratorClassName;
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
			case ROOT: root = (Node) value; return;
			case SECTION_GENERATOR: sectionGeneratorClassName = (String) value; return;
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
			case ROOT: return "root";
			case SECTION_GENERATOR: return "sectionGeneratorClassName";
			default: throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index - base < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
