package com.calnolio.sarah.database.apps;

import com.calnolio.sarah.shared.datamodel.app.IMDBModuleTreeDataNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.container.AppContainer;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.OwnerInformation;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An app kept in the model: the instance of a blueprint owned by a module owner, with the module
 * databases it created (by alias). The app is named after its blueprint and registers itself as
 * one of the blueprint's instances.
 * <p>
 * Persistent fields: the 3 fields below follow those of DefaultIdentifiable.
 */
public class PersistentApp extends DefaultIdentifiable implements App, DefaultObjectGraphMember {

	/** Told to the listeners of an owner when one of its apps changed. */
	public static class ProgramChangedEvent extends ModelEvent {

		private final ModuleOwner owner;
		private final PersistentApp app;

		public ProgramChangedEvent(@NotNull NotificationKey notificationKey, @NotNull ModuleOwner owner, @NotNull PersistentApp app) {
			super(notificationKey);
			this.owner = owner;
			this.app = app;
		}

		@NotNull
		public ModuleOwner getOwner() {
			return owner;
		}

		@NotNull
		public PersistentApp getApp() {
			return app;
		}

		/** The owner as the element of the folder tree it is. */
		@NotNull
		public FolderElement getObject() {
			return (FolderElement) owner;
		}

		@Override
		public boolean equals(Object o) {
			return super.equals(o) && ((ProgramChangedEvent) o).app == app;
		}

		@Override
		public int hashCode() {
			return 31 * super.hashCode() + Long.hashCode(app.getObjectID());
		}
	}

	/**
	 * Collects, while apps are copied, the apps whose copy got a newer blueprint and the apps left out.
	 */
	public interface AppCopyContext {

		void addUpdatedApp(ModuleOwner app, Blueprint updatedBlueprint);

		@NotNull
		Collection<ModuleOwner> getUpdatedApps();

		@Nullable
		Blueprint getUpdatedBlueprintForApp(ModuleOwner oldApp);

		void addOmittedApp(ModuleOwner app);

		@NotNull
		Collection<ModuleOwner> getOmittedApps();
	}

	/** The container of an app, as sent to the client. */
	private static final int OWNER = 0;
	private static final int BLUEPRINT = 1;
	private static final int MODULES = 2;
	private static final int OWN_FIELD_COUNT = 3;

	private ModuleOwner owner;
	private Blueprint blueprint;
	private PersistentHashMap<Name, Int32> modules;

	/** A new app of the blueprint (none for a legacy app), owned by the owner. */
	PersistentApp(@NotNull ModuleOwner owner, @Nullable Blueprint blueprint) {
		super();
		Transaction txn = Transaction.current();
		write(Objects.requireNonNull(owner), OWNER, txn);
		write(new PersistentHashMap<Name, Int32>(), MODULES, txn);
		if (blueprint != null) {
			setNameWithoutFiring(blueprint.getNameData());
			attachBlueprint(blueprint, txn);
		}
	}

	/** A new app of the blueprint whose owner is set afterwards (see AppFactory). */
	PersistentApp(@NotNull Blueprint blueprint) {
		super();
		Transaction txn = Transaction.current();
		write(new PersistentHashMap<Name, Int32>(), MODULES, txn);
		setNameWithoutFiring(blueprint.getNameData());
		attachBlueprint(blueprint, txn);
	}

	/**
	 * Reads the app written by {@link #getLNXMLElement(String, boolean)} for the owner. A blueprint
	 * not restored yet is looked up again when the import is finalized.
	 */
	public PersistentApp(@NotNull ModuleOwner owner, @NotNull LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		write(Objects.requireNonNull(owner), OWNER, txn);
		Map<Name, Int32> moduleMap = new PersistentHashMap<>();
		for (LNElement module : element.getChildren("Module")) {
			moduleMap.put(Name.valueOf(module.getAttribute("alias")), Int32.valueOf(XMLUtil.getInteger(module, "moduleID")));
		}
		write(moduleMap, MODULES, txn);
		if (XMLUtil.containsAttribute(element, "blueprintOID")) {
			long blueprintOID = XMLUtil.getLong(element, "blueprintOID");
			if (!resolveBlueprint(blueprintOID)) {
				XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> resolveBlueprint(blueprintOID));
			}
		}
	}

	public PersistentApp(LogConstructorElement element) {
		super(element);
	}

	public PersistentApp(InstanceConstructorElement element) {
		super(element);
	}

	private boolean resolveBlueprint(long blueprintOID) {
		Object found = IdentifiableManager.current().getIdentifiableOptional(blueprintOID).orElse(null);
		if (found instanceof Blueprint) {
			attachBlueprint((Blueprint) found, Transaction.current());
			return true;
		}
		return false;
	}

	private void attachBlueprint(@NotNull Blueprint blueprint, Transaction txn) {
		write(blueprint, BLUEPRINT, txn);
		blueprint.addInstance(this);
	}

	private Object read(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + super._ln_getFieldCount(), txn);
	}

	private void write(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + super._ln_getFieldCount(), value, txn);
	}

	// >>> app >>>

	@Nullable
	@Override
	public Blueprint getBlueprint() {
		return (Blueprint) read(BLUEPRINT, Transaction.current());
	}

	/** The owner; null only while the owner of a new app is being made. */
	@Override
	public ModuleOwner getOwner() {
		return (ModuleOwner) read(OWNER, Transaction.current());
	}

	/** Hands the app to another owner, e.g. the node that was made with it. */
	public void setOwner(@NotNull ModuleOwner owner) {
		write(Objects.requireNonNull(owner), OWNER, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private Map<Name, Int32> modules() {
		return (Map<Name, Int32>) read(MODULES, Transaction.current());
	}

	/** The module databases of the app by their aliases. */
	@NotNull
	public Map<Name, Int32> getAliasToModuleIDMap() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(modules()));
	}

	/** The IDs of the app's module databases. */
	@NotNull
	public List<Int32> getModuleIDs() {
		return new ArrayList<>(modules().values());
	}

	/** Who owns the app's module databases: the owner of the app. */
	@NotNull
	public OwnerInformation createOwnerInformation() {
		ModuleOwner owner = getOwner();
		return owner == null ? new OwnerInformation(getObjectID(), getNameAsString())
				: new OwnerInformation(owner.getObjectID(), owner.getNameAsString());
	}

	@NotNull
	@Override
	public AppContainer createContainer() {
		Blueprint bp = getBlueprint();
		return new AppContainer(bp == null ? null : bp.createIdentifiableView(), modules());
	}

	@NotNull
	@Override
	public IMDBModuleTreeDataNode createTreeDataNode(boolean withChildren) {
		IMDBModuleTreeDataNode node = new IMDBModuleTreeDataNode(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
		Blueprint bp = getBlueprint();
		if (bp != null) {
			node.setUserObject("blueprintView", bp.createSimpleView());
		}
		node.setUserObject("aliasToModuleIDMap", new HashMap<>(modules()));
		if (withChildren) {
			for (Map.Entry<Name, Int32> module : modules().entrySet()) {
				TreeDataNode child = new TreeDataNode((NameData) module.getKey(), Int32.class.getName());
				child.setUserObject("moduleID", module.getValue());
				node.addChild(child);
			}
		}
		return node;
	}

	/** Navigating to an app leads to its owner. */
	@Override
	public InternalNavigationPoint createNavigationPoint() throws NavigationException {
		ModuleOwner owner = getOwner();
		if (owner == null) {
			throw NavigationException.invalid(getNameData());
		}
		return owner.createNavigationPoint();
	}

	/** An app can be copied along with its owner where its blueprint is known. */
	public boolean canBeCopied(@NotNull CopyContext copyContext) {
		return getBlueprint() != null;
	}

	/**
	 * A new app of the same blueprint for the copy of the owner; the module databases are not
	 * copied, the new app creates its own.
	 *
	 * @throws IllegalStateException if the app has no blueprint
	 */
	@NotNull
	public PersistentApp copyApp(@NotNull CopyContext copyContext, @NotNull ModuleOwner newOwner) {
		Blueprint bp = getBlueprint();
		if (bp == null) {
			throw new IllegalStateException("app " + getObjectID() + " without blueprint can't be copied");
		}
		PersistentApp copy = new PersistentApp(newOwner, bp);
		copyContext.registerCopy(getObjectID(), copy);
		return copy;
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String tagName, boolean withDomainID) {
		LNElement element = super.getLNXMLElement(tagName, withDomainID);
		Blueprint bp = getBlueprint();
		if (bp != null) {
			element.setAttribute("blueprintOID", XMLUtil.toString(bp.getObjectID()));
		}
		for (Map.Entry<Name, Int32> module : modules().entrySet()) {
			element.addChild(new LNElement("Module").setAttribute("alias", module.getKey().stringValue())
					.setAttribute("moduleID", XMLUtil.toString(module.getValue().intValue())));
		}
		return element;
	}

	/** The app leaves its blueprint's instances; the information on its module databases is dropped. */
	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		Blueprint bp = getBlueprint();
		if (bp != null) {
			bp.removeInstance(this);
		}
		for (Int32 moduleID : getModuleIDs()) {
			ModelRoot.current().removeModuleInformation(moduleID);
		}
		super.doKill(hints);
	}

	// >>> persistence >>>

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
			case OWNER: return owner;
			case BLUEPRINT: return blueprint;
			case MODULES: return modules;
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
			case OWNER: owner = (ModuleOwner) value; return;
			case BLUEPRINT: blueprint = (Blueprint) value; return;
			case MODULES: modules = (PersistentHashMap<Name, Int32>) value; return;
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
			case OWNER: return "owner";
			case BLUEPRINT: return "blueprint";
			case MODULES: return "modules";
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
