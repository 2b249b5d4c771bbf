package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.autoexecute.FWHFolderExecutionContext;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptFolderContainer;

import java.util.List;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The servlet provides access to all necessary functionality of the script related objects in the {@link ProcedureHierarchyRoot}.
 * There are some specified methods for the {@link ETLFolder object}. The other objects typically support the basic operations
 * provide by {@link com.calnolio.summa.server.actionspecification.ActionSpecification}.
 * 
 */
@Servlet(652)
public interface ScriptNodeServlet extends PackagedResponseServlet {

	/**
	 * Returns the {@link FWHFolderExecutionContext execution context} for the given {@link ETLFolder}.
	 *
	 * @param folderOid The OID of the ETLFolder.
	 *
	 * @return The {@link FWHFolderExecutionContext execution context} associated with the ETLFolder.
	 *
	 * @throws ServerAccessException E.g. if the ETL file document is missing in the preference store.
	 *
	 * @see com.calnolio.platform.doc.container.IPath#entries()
	 */
    @Read
    @MethodKey(156)
    @NotNull
    FWHFolderExecutionContext readExecutionFolderContext(final long folderOid) throws ServerAccessException;

	/**
	 * Returns the {@link ETLProcessContainer} of all script files in the given {@link ETLFolder}, and all its sub-folders.
	 *
	 * @param folderOid The OID of the ETLFolder.
	 *
	 * @return a container holding the data for the ETL-folder and all sub-files.
	 *
	 * @throws ServerAccessException .
	 */
    @Read
    @MethodKey(157)
    @NotNull
    ScriptFolderContainer readScriptFolderNodeTree(final long folderOid) throws ServerAccessException;

	/**
	 * Updates the values for the given {@link ETLEntryFWH} with the data from the container.
	 * Note that only the {@code scriptFileContent} is currently updated.
	 *
	 * @param OID The OID of the {@link ETLEntryFWH}.
	 * @param processContainer The {@link ETLProcessContainer} holding the new values.
	 * @param registerInExecuteThread If {@code true}, then the script will be process-folder registered in the ETL-execution background thread. Otherwise
	 *                                the script is registered directly - this is however a time- and resource-consuming operation.
	 *
	 * @throws ServerAccessException Thrown if the OIDs of the container and the OID parameter does not match.
	 */
	@Update
	@MethodKey(158)
    void updateBy(long OID, @NotNull ETLProcessContainer processContainer, boolean registerInExecuteThread) throws ServerAccessException;

	/**
	 * Creates a lock for the given node. If the current state of the node does not allow locks or the requesting user is not
	 * allowed to lock the node, an exception is thrown.
	 *
	 * @param scriptNodeOid the OID of the node which should be locked.
	 *
	 * @throws ServerAccessException thrown if the node cannot be locked.
	 */
	@Create
	@MethodKey(159)
    void createScriptNodeLock(long scriptNodeOid) throws ServerAccessException;

	/**
	 * Removes a lock for the given node. If the current state of the node does not allow locks or the requesting user is not
	 * the owner of the lock, an exception is thrown.
	 *
	 * @param scriptNodeOid the OID of the node which should be unlocked.
	 *
	 * @throws ServerAccessException thrown if the lock of the node cannot be removed.
	 */
	@Delete
	@MethodKey(160)
    void deleteScriptNodeLock(long scriptNodeOid) throws ServerAccessException;

	/**
	 * Creates a read-lock for the given node. If the current state of the node does not allow locks or the requesting user is not
	 * allowed to lock the node, an exception is thrown.
	 *
	 * @param scriptNodeOid the OID of the node which should be locked.
	 *
	 * @throws ServerAccessException thrown if the node cannot be locked.
	 */
	@Create
	@MethodKey(161)
    void createScriptNodeReadLock(long scriptNodeOid) throws ServerAccessException;

	/**
	 * Removes a read-lock for the given node. If the current state of the node does not allow locks or the requesting user is not
	 * the owner of the lock, an exception is thrown.
	 *
	 * @param scriptNodeOid the OID of the node which should be unlocked.
	 *
	 * @throws ServerAccessException thrown if the lock of the node cannot be removed.
	 */
	@Delete
	@MethodKey(162)
    void deleteScriptNodeReadLock(long scriptNodeOid) throws ServerAccessException;

	/**
	 * Returns a view of the owner of the write- or read-lock of the given node, or {@code null} if none is available.
	 * If the current state of the node does not allow locks or the requesting user is not
	 * allowed to lock the node, an exception is thrown.
	 *
	 * @param scriptNodeOid the OID of the node which should be locked.
	 *
	 * @return The view of the owner, or {@code null} if not available.
	 *
	 * @throws ServerAccessException thrown if the node cannot be locked.
	 */
	@Read
	@MethodKey(163)
	@Nullable
    IdentifiableView readLockOwner(long scriptNodeOid) throws ServerAccessException;

	/**
	 * Updates the given {@link ETLEntryFWH}ps content, using the same behaviour as {@link
	 * #updateBy(long, ETLProcessContainer, boolean)}. If the OID of the ProcessContainer
	 * matches a non-existing {@link ETLEntryFWH}, a new script is created with the given OID
	 * and parent.
	 *
	 * <p>Note: Since the creation of the OID and the address in the preference store is handled by other
	 * servlets, that OID may be not already set. So this behavior is not suitable to upload an empty file. Instead
	 * the creation of an empty, unmanaged file is the preferred way.
	 *
	 * <p>Note: Since the creation of the OID and the address in the preference store is handled by other
	 * servlets, the OIDs must be transferred to the client. In addition, the OID is only set if the
	 * what returning IdentifiableView of Method executeCreating or therefore called constructors
	 * are adapted to allow a newly created OID to be remembered.
	 * 
	 *
	 * @param parentETLFolderOid The OID of the parent ETL folder.
	 * @param processContainer The {@link ETLProcessContainer} holding the new values.
	 * @param registerInExecuteThread If {@code true}, then the script will be process-folder registered in the ETL-execution background thread. Otherwise
	 *                                the script is registered directly - this is however a time- and resource-consuming operation.
	 *
	 * @throws ServerAccessException Thrown if the OIDs of the container and the OID parameter does not match. Since the creation of thhe file is done
	 * by the client, i.e. the container must contain also the endpoint and storage path hints.
	 */
	@ExecuteWriting
	@MethodKey(164)
    void executeWritingScriptFileUpload(long parentETLFolderOid, @NotNull ETLProcessContainer processContainer, boolean registerInExecuteThread) throws ServerAccessException;

	/**
	 * Reads the list of stored parameters in a given script node, e.g. an {@link ETLEntryFWH}.
	 * The list does not contain the parameter values but the initial design-time
	 * parameter with default values and comments.
	 * To get the parameters with current values, please use {@link ETLEntryFWH#readParameterList}.
	 * For cases where the fresh parameters for a consecutive session shall be written, use
	 * {@link #updateValuesInPreferencesStore(long, List)}.
	 *
	 * @param procedureNodeOid the ETL/FWH/JWH script node OID.
	 * @return list of {@link DOMParameter} elements.
	 * @throws ServerAccessException in case of all errors.
	 */
	@Read
	@MethodKey(165)
    @NotNull
	List<DOMParameter> readParameterList(long procedureNodeOid) throws ServerAccessException;

	/**
	 * Stores a list of values in the preference store. The list entries not needs to be complete,
	 * i.e. it's empty but must have the correct size.
	 * Note: All old values are overwritten.
	 *
	 * @param procedureNodeOid the ETL/FWH/JWH script node OID.
	 * @param valueList a valid list of {@link DOMParameter}.
	 * @throws ServerAccessException in case of all errors.
	 */
	@Update
	@MethodKey(166)
    void updateValuesInPreferencesStore(long procedureNodeOid, @NotNull List<DOMParameter> valueList)
	 throws ServerAccessException;

	/**
	 * Creates a script node with the given properties.
	 * 
	 * @param name            Name of the new script node.
	 * @param targetFolderOid The oid of the target folder.
	 * @param script          The script content, may be null.
	 * @throws ServerAccessException
	 */
	@Create
	@MethodKey(1604)
    void createScriptNode(Name name, long targetFolderOid, @Nullable ETLProcessContainer script)
	 throws ServerAccessException;

	/**
     * Creates a node for hierachy elements within the fwh directory.
     * @param targetFolderOid The oid of the target folder.
     * @param name the associated name
     * @return the newly created HierarchyNode
	 * @throws ServerAccessException
     */
    @Create
    @MethodKey(1781)
    IdentifiableView createScriptHierarchyElement(final long targetFolderOid, final Name name) throws ServerAccessException;

    /**
     * Creates a dashboard node within the folder the script corresponds to
     *
     * @param procedureNodeOid the node which is attached
     * @param dashboardName    the name of the dashboard
     * @return the dashboard node which is returned
     * @throws ServerAccessException
     */
    @Create
    @MethodKey(1782)
    IdentifiableView createDashboardNode(final long procedureNodeOid, final Name dashboardName)
     throws ServerAccessException;

    /**
     * Reads the XML File that represents the app project of which there is the corresponding psd file uploaded
     *
     * @param psdNodeOid the psdNodeOid which corresponds to the app project
     * @return returns the xml file that is currently stored as xml child to the psd
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(1836)
    String readAppProjectFile(final long psdNodeOid) throws ServerAccessException;

	/**
     * Returns the list of children for the specified parent node in tree viewable set from the preference store.
	 * @param procedureNodeOid the parent procedure node
	 * @return list of viewable for procedure files and folders
	 * @throws ServerAccessException
	 */
    @Read
    @MethodKey(1843)
    List<TreeDataNode> readScriptNodeViewList(final long procedureNodeOid) throws ServerAccessException;
}
