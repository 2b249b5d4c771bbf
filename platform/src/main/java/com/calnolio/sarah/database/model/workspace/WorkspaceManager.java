package com.calnolio.sarah.database.model.workspace;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.task.taskMarker.TaskMarkerHolder;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.user.database.model.User;

import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the workspace tree of a model (below its root folder), the legacy task markers and the
 * file extensions users may upload. The subclass reads and writes the workspace file and knows
 * the permissions of the sections.
 */
public abstract class WorkspaceManager extends DefaultIdentifiable {

	private static final int ROOT_FOLDER = 0;
	private static final int TASK_MARKERS = 1;
	private static final int UPLOAD_WHITELIST = 2;
	private static final int LEGACY_CASE = 3;
	private static final int OWN_FIELD_COUNT = 4;

	private WorkspaceFolderRoot rootFolder;
	private TaskMarkerHolder taskMarkerHolder;
	private ArrayList<String> uploadWhitelist;
	private Boolean legacyCaseForUploadWhitelist;

	protected WorkspaceManager(long objectID) {
		super(objectID, Name.valueOf("WorkspaceManager"));
		Transaction txn = Transaction.current();
		write(new WorkspaceFolderRoot(), ROOT_FOLDER, txn);
		write(new TaskMarkerHolder(), TASK_MARKERS, txn);
		write(new ArrayList<String>(), UPLOAD_WHITELIST, txn);
		write(Boolean.FALSE, LEGACY_CASE, txn);
	}

	protected WorkspaceManager(LogConstructorElement element) {
		super(element);
	}

	protected WorkspaceManager(InstanceConstructorElement element) {
		super(element);
	}

	public abstract void exportXML(XMLFileWriter writer);

	public abstract void importXML(XMLFileReader reader);

	/** The users who may see (and change) the workspace, as a report. */
	public abstract SimpleTableReport getWorkspaceAuthorizedUsers(long workspaceOID);

	public abstract SimpleTableReport getWorkspaceAuthorizedUsers(String sectionID, long workspaceOID);

	/**
	 * @param showPermission whether the permission to see (true) or to change (false) is meant
	 */
	public abstract Permission getPermissionForSectionClassOrOID(String sectionID, long workspaceOID, boolean showPermission);

	// >>> tree >>>

	@NotNull
	public WorkspaceFolderRoot getRootFolder() {
		return (WorkspaceFolderRoot) read(ROOT_FOLDER, Transaction.current());
	}

	public void setWorkspaceRootFolder(@NotNull WorkspaceFolderRoot rootFolder) {
		write(rootFolder, ROOT_FOLDER, Transaction.current());
		scheduleModelEditEvent();
	}

	/**
	 * A workspace element read from a workspace file: by default an instance of the class named in
	 * the element, made with its constructor taking an LNElement.
	 */
	@Nullable
	public FolderElement createChildByXMLElement(@NotNull LNElement element) {
		String className = element.getAttribute("class");
		if (className == null) {
			return null;
		}
		try {
			Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(LNElement.class);
			constructor.setAccessible(true);
			return (FolderElement) constructor.newInstance(element);
		} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("can't read workspace element " + className, e);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new IllegalArgumentException("can't read workspace element " + className, e.getCause());
		}
	}

	/** Checks that the element may go into the folder; by default anything may. */
	public void validate(@NotNull FolderElement element, @NotNull AbstractFolder targetFolder) {
	}

	/** All elements of the workspace tree of the class, in tree order. */
	@NotNull
	public <T> List<T> getAllWorkspaces(@NotNull Class<T> type) {
		List<T> result = new ArrayList<>();
		collect(getRootFolder(), type, result);
		return result;
	}

	@NotNull
	public <T> Iterator<T> getAllWorkspaceElements(@NotNull Class<T> type) {
		return getAllWorkspaces(type).iterator();
	}

	private static <T> void collect(Folder folder, Class<T> type, List<T> result) {
		for (FolderElement child : folder.getChildren()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
			if (child instanceof Folder) {
				collect((Folder) child, type, result);
			}
		}
	}

	/**
	 * The workspace whose section key or object ID (as text) is the given key; null if there is
	 * none.
	 */
	@Nullable
	public Workspace getWorkspace(@NotNull String key) {
		for (Workspace workspace : getAllWorkspaces(Workspace.class)) {
			if (key.equals(Long.toString(workspace.getObjectID()))
					|| workspace.getSectionClass() != null && key.equals(workspace.getSectionClass().getKey())) {
				return workspace;
			}
		}
		return null;
	}

	// >>> task markers, upload whitelist >>>

	@NotNull
	public TaskMarkerHolder getTaskMarkerHolder() {
		return (TaskMarkerHolder) read(TASK_MARKERS, Transaction.current());
	}

	public void setLegacyTaskMarkerHolder(@NotNull TaskMarkerHolder holder) {
		write(holder, TASK_MARKERS, Transaction.current());
	}

	/** The file extensions users may upload. */
	@SuppressWarnings("unchecked")
	@NotNull
	public List<String> getUploadWhitelist() {
		return Collections.unmodifiableList((List<String>) read(UPLOAD_WHITELIST, Transaction.current()));
	}

	public void setUploadWhitelist(@NotNull Collection<String> extensions) {
		write(new ArrayList<>(new LinkedHashSet<>(extensions)), UPLOAD_WHITELIST, Transaction.current());
	}

	/** Whether the whitelist of an older model is compared case sensitively. */
	public boolean isLegacyCaseForUploadWhitelist() {
		return Boolean.TRUE.equals(read(LEGACY_CASE, Transaction.current()));
	}

	public void setLegacyCaseForUploadWhitelist(boolean legacyCase) {
		write(legacyCase, LEGACY_CASE, Transaction.current());
	}

	/**
	 * A report of the users who hold the show permission (or all permissions), with whether they
	 * may also change the workspace.
	 */
	@NotNull
	protected SimpleTableReport getAuthorizedUsers(@Nullable Permission showPermission, @Nullable Permission editPermission) {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(UIText.DE("Benutzer"));
		report.addColumn(UIText.DE("Ändern"));
		Iterator<User> users = ModelRoot.current().getUserModel().getUserIterator();
		while (users.hasNext()) {
			User user = users.next();
			if (grants(user, showPermission)) {
				SimpleTableReport.Row row = report.addRow();
				row.addValue(user.getNameData());
				row.addValue(grants(user, editPermission) ? "x" : "-");
			}
		}
		return report;
	}

	/**
	 * The columns of a report of the users who administrate users: name, last name, first name,
	 * whether they have a role in the user administration and whether they are administrators.
	 */
	protected void addAuthorizedUsersStructure(@NotNull SimpleTableReport report) {
		report.addColumn(UIText.DE("Benutzer"));
		report.addColumn(UIText.DE("Nachname"));
		report.addColumn(UIText.DE("Vorname"));
		report.addColumn(UIText.DE("Benutzerverwaltung"));
		report.addColumn(UIText.DE("Administrator"));
	}

	/** The link to the user's details; null where the current user may not look at users. */
	@Nullable
	protected String getUserHyperlinkURL(@NotNull User user) {
		User current = com.calnolio.user.database.model.UserModel.currentUser();
		if (current == null || !current.getUserAdministrationRole().isReadAccess()) {
			return null;
		}
		return com.calnolio.lisa.applicationframe.navigation.InternalURL.create(user.getObjectID()).toString();
	}

	private static boolean grants(User user, @Nullable Permission permission) {
		if (user.hasAllPermissions()) {
			return true;
		}
		return permission != null && !permission.isNIL() && user.getPermissionStore().grantsPermission(permission);
	}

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
			case ROOT_FOLDER: return rootFolder;
			case TASK_MARKERS: return taskMarkerHolder;
			case UPLOAD_WHITELIST: return uploadWhitelist;
			case LEGACY_CASE: return legacyCaseForUploadWhitelist;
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
			case ROOT_FOLDER: rootFolder = (WorkspaceFolderRoot) value; return;
			case TASK_MARKERS: taskMarkerHolder = (TaskMarkerHolder) value; return;
			case UPLOAD_WHITELIST: uploadWhitelist = (ArrayList<String>) value; return;
			case LEGACY_CASE: legacyCaseForUploadWhitelist = (Boolean) value; return;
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
			case ROOT_FOLDER: return "rootFolder";
			case TASK_MARKERS: return "taskMarkerHolder";
			case UPLOAD_WHITELIST: return "uploadWhitelist";
			case LEGACY_CASE: return "legacyCaseForUploadWhitelist";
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
