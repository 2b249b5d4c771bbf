package com.calnolio.sarah.database.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.DomainIdentifiable;
import com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory;
import com.calnolio.lisa.spi.VersionService;
import com.calnolio.lisa.util.SoftwareVersion;
import com.calnolio.sarah.database.apps.LicensableAppManager;
import com.calnolio.sarah.database.model.attribute.AttributeModel;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.sarah.database.model.delayedexecution.DelayedExecutionConfiguration;
import com.calnolio.sarah.database.model.master_slave.api.MasterSlaveFacade;
import com.calnolio.sarah.database.model.spi.SubModelRoot;
import com.calnolio.sarah.database.model.spi.SubModelRootProviderService;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.database.model.time.PersistentPeriodModel;
import com.calnolio.sarah.database.model.util.ModelFileManager;
import com.calnolio.sarah.database.model.workspace.WorkspaceManager;
import com.calnolio.user.database.model.UserModel;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.base_data.text.URIPathSegment;
import ln.imdb.ModuleIMDBInformation;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import calnolio.api.rest.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The root of a model: the object the model's IMDB holds as its root. It owns the parts of the
 * model the base framework provides (attributes, model files, periods, users, the domain ID
 * managers, the sub roots of plugged-in modules); the subclass adds the application's parts and
 * provides the state model, the workspace manager and the change event manager.
 */
public abstract class ModelRoot extends AbstractModelRoot implements Resource {

	/** The object ID of every model root. */
	public static final long MODEL_ROOT_OID = 1L;

	private final AttributeModel attributeModel;
	private final AttributeValueModel attributeValueModel;
	private final ModelFileManager modelFileManager;
	private final PersistentPeriodModel periodModel;
	private final DelayedExecutionConfiguration delayedExecutionConfiguration;
	private final MasterSlaveFacade masterSlaveFacade;
	private final LicensableAppManager licensableAppManager;
	private final UserModel userModel;
	private final OperationProtocol operationProtocol = new OperationProtocol();
	private final DomainIDManager<DomainIdentifiable> taskableFolderDomainIDManager = new DomainIDManager<>();
	private final DomainIDManager<DomainIdentifiable> userFolderDomainIDManager = new DomainIDManager<>();
	private final DomainIDManager<DomainIdentifiable> connectionNodeDomainIDManager = new DomainIDManager<>();
	private final DomainIDManager<DomainIdentifiable> workspaceDomainIDManager = new DomainIDManager<>();
	private final Map<Class<?>, SubModelRoot> subModelRoots = new LinkedHashMap<>();
	private final Map<Int32, ModuleIMDBInformation> moduleInformations = new LinkedHashMap<>();
	private boolean modelInitialized;
	private volatile NavigationPointFactory internalNavigationPointFactory;

	protected ModelRoot() {
		super(MODEL_ROOT_OID, Name.valueOf("ModelRoot"));
		attributeModel = new AttributeModel();
		attributeValueModel = new AttributeValueModel();
		// right after the attribute value model, so that its fixed ID is still free
		delayedExecutionConfiguration = new DelayedExecutionConfiguration();
		modelFileManager = new ModelFileManager();
		periodModel = new PersistentPeriodModel();
		masterSlaveFacade = new MasterSlaveFacade();
		licensableAppManager = new LicensableAppManager();
		userModel = new UserModel();
		for (SubModelRootProviderService provider : ServiceLoader.load(SubModelRootProviderService.class,
				ModelRoot.class.getClassLoader())) {
			SubModelRoot subRoot = provider.createSubModelRoot(this);
			if (subRoot != null) {
				subModelRoots.put(subRoot.getClass(), subRoot);
			}
		}
	}

	protected ModelRoot(LogConstructorElement element) {
		this();
	}

	protected ModelRoot(InstanceConstructorElement element) {
		this();
	}

	/** The root of the model of the current transaction. */
	@NotNull
	public static ModelRoot current() {
		return (ModelRoot) AbstractModelRoot.current();
	}

	/**
	 * Whether the model of the current transaction is fully built; false while it is created or
	 * restored, and outside any transaction.
	 */
	public static boolean isModelInitialized() {
		return Transaction.containsTransaction() && Transaction.current().getIMDB().getRoot() instanceof ModelRoot
				&& current().modelInitialized;
	}

	/** Set by the database management once the model is created or restored. */
	public void setModelInitialized(boolean initialized) {
		boolean old = modelInitialized;
		modelInitialized = initialized;
		if (Transaction.containsTransaction() && Transaction.current().isWriteTransaction()) {
			Transaction.current().addUndo(() -> modelInitialized = old);
		}
	}

	public abstract StateModel getStateModel();

	public abstract WorkspaceManager getWorkspaceManager();

	public abstract ChangeEventManager getChangeEventManager();

	@NotNull
	public AttributeModel getAttributeModel() {
		return attributeModel;
	}

	@NotNull
	public AttributeValueModel getAttributeValueModel() {
		return attributeValueModel;
	}

	@NotNull
	public IdentifiableManager getIdentifiableManager() {
		// the model root is always the one of the current transaction's database
		return IdentifiableManager.current();
	}

	/** Turns internal URLs of this model into navigation points. */
	@NotNull
	public NavigationPointFactory getInternalNavigationPointFactory() {
		NavigationPointFactory factory = internalNavigationPointFactory;
		if (factory == null) {
			factory = createInternalNavigationPointFactory();
			internalNavigationPointFactory = factory;
		}
		return factory;
	}

	/** The navigation point factory of the model; models with their own kinds of points override it. */
	@NotNull
	protected NavigationPointFactory createInternalNavigationPointFactory() {
		return new DefaultNavigationPointFactory() {
		};
	}

	@NotNull
	@Override
	public ModelFileManager getModelFileManager() {
		return modelFileManager;
	}

	@NotNull
	public PersistentPeriodModel getPeriodModel() {
		return periodModel;
	}

	/** What the server did with the model. */
	@NotNull
	public OperationProtocol getOperationProtocol() {
		return operationProtocol;
	}

	@NotNull
	public DelayedExecutionConfiguration getDelayedExecutionConfiguration() {
		return delayedExecutionConfiguration;
	}

	@NotNull
	public MasterSlaveFacade getMasterSlaveFacade() {
		return masterSlaveFacade;
	}

	@NotNull
	public LicensableAppManager getLicensableAppManager() {
		return licensableAppManager;
	}

	@NotNull
	public UserModel getUserModel() {
		return userModel;
	}

	@NotNull
	public DomainIDManager<DomainIdentifiable> getTaskableFolderDomainIdentifiableManager() {
		return taskableFolderDomainIDManager;
	}

	@NotNull
	public DomainIDManager<DomainIdentifiable> getUserFolderDomainIDManager() {
		return userFolderDomainIDManager;
	}

	@NotNull
	public DomainIDManager<DomainIdentifiable> getConnectionNodeDomainIdentifiableManager() {
		return connectionNodeDomainIDManager;
	}

	@NotNull
	public DomainIDManager<DomainIdentifiable> getAbstractWorkspaceDomainIDManager() {
		return workspaceDomainIDManager;
	}

	/** A new object ID of the model. */
	public long getNextObjectID() {
		return IdentifiableManager.current().createObjectID();
	}

	/** The version of the software the model runs in. */
	@NotNull
	public SoftwareVersion getSarahVersion() {
		return VersionService.getSoftwareVersion();
	}

	/**
	 * The sub root of the given class that a plugged-in module added.
	 *
	 * @throws IllegalArgumentException if no module added one of that class
	 */
	@NotNull
	public <T extends SubModelRoot> T getSubModelRoot(@NotNull Class<T> type) {
		SubModelRoot subRoot = subModelRoots.get(type);
		if (subRoot == null) {
			for (SubModelRoot candidate : subModelRoots.values()) {
				if (type.isInstance(candidate)) {
					subRoot = candidate;
					break;
				}
			}
		}
		if (subRoot == null) {
			throw new IllegalArgumentException("no sub model root " + type.getName());
		}
		return type.cast(subRoot);
	}

	@NotNull
	public Collection<SubModelRoot> getSubModelRoots() {
		return new ArrayList<>(subModelRoots.values());
	}

	/** Records the information of a module IMDB of the model (replacing that of the same ID). */
	public void registerModuleInformation(@NotNull ModuleIMDBInformation information) {
		moduleInformations.put(information.getModuleID(), information);
	}

	public void removeModuleInformation(@NotNull Int32 moduleID) {
		moduleInformations.remove(moduleID);
	}

	/**
	 * @throws IllegalArgumentException if the model has no module with the ID
	 */
	@NotNull
	public ModuleIMDBInformation getModuleInformation(@NotNull Int32 moduleID) {
		ModuleIMDBInformation information = moduleInformations.get(moduleID);
		if (information == null) {
			throw new IllegalArgumentException("no IMDB module " + moduleID);
		}
		return information;
	}

	/**
	 * @param withBaseModule whether the model's base IMDB (the one of the current transaction)
	 *            is included
	 */
	@NotNull
	public List<ModuleIMDBInformation> getModuleInformations(boolean withBaseModule) {
		List<ModuleIMDBInformation> result = new ArrayList<>();
		Int32 baseID = Transaction.containsTransaction() ? Transaction.current().getIMDB().getID() : null;
		for (ModuleIMDBInformation information : moduleInformations.values()) {
			if (withBaseModule || !information.getModuleID().equals(baseID)) {
				result.add(information);
			}
		}
		return result;
	}

	/** The model is the root resource of its REST interface; its segment is the model key. */
	@Override
	public URIPathSegment getPathSegment() {
		return URIPathSegment.valueOf(Transaction.current().getIMDB().getDatabase().getModelKey().getName().toString());
	}

	/** The root resource has no parent. */
	@Override
	public Resource getParentResource() {
		return null;
	}

	@Override
	public URIPath getPath() {
		return URIPath.NIL;
	}

	@Nullable
	public ModuleIMDBInformation findModuleInformation(@NotNull Int32 moduleID) {
		return moduleInformations.get(moduleID);
	}
}
