package com.calnolio.sarah.database.apps;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.calnolio.common.ide.nodes.mainclasses.ProgramType;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.workspace.Workspace;
import com.calnolio.sarah.database.model.workspace.elements.AbstractPermissionDependentWorkspace;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.AppSectionClass;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace holding exactly one program node (its app instance), which is the root of the
 * workspace's tree. The workspace owns the node's app and opens the app's section; it is guarded
 * by the tree permissions of its own object ID.
 * <p>
 * Persistent fields: 1 field after those of AbstractPermissionDependentWorkspace.
 *
 * @param <T> the kind of program node
 */
public abstract class AbstractAppWorkspace<T extends TaskableNode & AppProvider> extends AbstractPermissionDependentWorkspace
		implements Workspace, Tree, ModuleOwner, Attributable {

	public static final String SECTION_KEY_PREFIX = "AppSection_";

	private static final int APP_INSTANCE = 0;
	private static final int OWN_FIELD_COUNT = 1;

	private T appInstance;

	/**
	 * A new workspace for the node, named as given; the attribute values are set on the workspace.
	 */
	protected AbstractAppWorkspace(@NotNull String name, @NotNull Map<String, Object> attributes, @NotNull T appInstance) {
		super(Name.valueOf(name));
		attach(appInstance);
		ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, attributes);
	}

	/** Reads the workspace written by getLNXMLElement, with its program node (see loadProgramInstance). */
	protected AbstractAppWorkspace(@NotNull LNElement element) {
		super(element);
		attach(loadProgramInstance(element));
	}

	protected AbstractAppWorkspace(LogConstructorElement element) {
		super(element);
	}

	protected AbstractAppWorkspace(InstanceConstructorElement element) {
		super(element);
	}

	private void attach(@NotNull T instance) {
		write(instance, APP_INSTANCE, Transaction.current());
		instance.setTree(this);
		instance.getApp().setOwner(this);
	}

	/** Reads the program node from the workspace's element. */
	protected abstract T loadProgramInstance(@NotNull LNElement element);

	/** Adds the program node to the workspace's element. */
	protected abstract void fillXMLElement(@NotNull LNElement element, @NotNull T programInstance);

	/** The kind of program the workspace holds. */
	protected abstract ProgramType getProgramType();

	/** The client classes of the detail panel sections shown for the workspace. */
	protected abstract String[] getDPSectionClasses();

	@SuppressWarnings("unchecked")
	@NotNull
	public T getAppInstance() {
		return (T) read(APP_INSTANCE, Transaction.current());
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = super.getLNXMLElement(tagName);
		element.setAttribute("programType", getProgramType().name());
		fillXMLElement(element, getAppInstance());
		return element;
	}

	// >>> workspace >>>

	@NotNull
	public String getSectionKey() {
		return SECTION_KEY_PREFIX + getObjectID();
	}

	@Override
	public SectionClass getSectionClass() {
		return new AppSectionClass(getSectionKey(), getNameData(), getSymbol(), hasRQLPermission(false),
				getAppInstance().createIdentifiableView());
	}

	/** The workspace is the tree, so its name is the workspace name. */
	@NotNull
	@Override
	public NameData getWorkspaceName() {
		return getNameData();
	}

	@NotNull
	@Override
	public Permission getPermission(boolean write) {
		return SarahPermissions.TreePermissions.create(getObjectID(), write);
	}

	@Override
	public InternalNavigationPoint createNavigationPoint() {
		return new ObjectIDNavigationPoint(getSectionKey(), getNameData(), getObjectID());
	}

	@NotNull
	@Override
	public AttributableDimensionType getAttributableDimensionType() {
		return AttributableDimensionType.UITYPE_INTERN;
	}

	// >>> tree >>>

	@NotNull
	@Override
	public Node getRoot() {
		return getAppInstance();
	}

	/** Nothing may be added to the program node. */
	@NotNull
	@Override
	public AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.empty();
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
		T instance = getAppInstance();
		return instance == null ? Collections.emptyList() : Collections.singletonList(instance);
	}

	/** The program node is killed with the workspace. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		T instance = getAppInstance();
		if (instance != null) {
			instance.kill();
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
		if (index - base == APP_INSTANCE) {
			return appInstance;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (index - base == APP_INSTANCE) {
			appInstance = (T) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public String _ln_getFieldName(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_getFieldName(index);
		}
		if (index - base == APP_INSTANCE) {
			return "appInstance";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int base = super._ln_getFieldCount();
		if (index < base) {
			return super._ln_isSwappedField(index);
		}
		if (index - base == APP_INSTANCE) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}
}
