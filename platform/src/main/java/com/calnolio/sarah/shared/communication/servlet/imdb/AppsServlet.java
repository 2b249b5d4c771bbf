package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.common.ide.RevisionContainer;
import com.calnolio.common.ide.RevisionID;
import com.calnolio.common.ide.io.IDECheckout;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.AppCopyContainer;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;
import com.calnolio.sarah.shared.container.excel.ReportExportContainer;

import java.util.List;
import java.util.Set;

import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * The server offers for the apps of program nodes; shared by client and server.
 */
public interface AppsServlet {

	/** How far an app of a program node has been set up. */
	enum AppState {
		/** the node and its app were just created; the app has not been set up by the user yet */
		CREATED,
		/** the app was set up (or copied from a set-up app) and can be run */
		INITIALIZED,
		/** the app is marked for deletion and can no longer be run */
		DELETING
	}

	void createProgramWorkspace(@NotNull IdentifiableView parentFolder, @NotNull IdentifiableView blueprintFolder, String name) throws ServerAccessException;

	/** Creates a program node from the blueprint below the parent; says how to run its initial task. */
	ProgramNodeExecutionContainer createProgramTreeNode(@NotNull IdentifiableView parentView, @NotNull IdentifiableView blueprintFolder, String name) throws ServerAccessException;

	void updateAppState(long programNodeId, @NotNull AppState state) throws ServerAccessException;

	@NotNull
	IDECheckout readCheckout(long executableSourceId, RevisionID revisionID) throws ServerAccessException;

	@NotNull
	List<IdentifiableView> readExecutableSources() throws ServerAccessException;

	Text readSoftwareVersion(long id) throws ServerAccessException;

	String executeReadingDownloadResource(long id) throws ServerAccessException;

	void createBlueprint(long folderId, long executableSourceId, @NotNull UUID dbUUID) throws ServerAccessException;

	void createBlueprint(long folderId, @NotNull String url) throws ServerAccessException;

	AppCopyContainer createCopyOfAppContainingNodes(IdentifiableView destination, IdentifiableView[] appNodes) throws ServerAccessException;

	void updateBlueprintByFile(long blueprintId, String fileName) throws ServerAccessException;

	RevisionContainer readHeadRevision(long executableSourceId) throws ServerAccessException;

	List<RevisionContainer> readRevisionContainers(long blueprintId) throws ServerAccessException;

	AppContainer readAppContainer(long appProviderId) throws ServerAccessException;

	void updateToHead(long blueprintId) throws ServerAccessException;

	void createPlatformAssistantNode(long parentId, @NotNull Name name, String programId) throws ServerAccessException;

	void createHintsAndWarnings(long assistantId, List<TranslatableString> hints, List<TranslatableString> warnings) throws ServerAccessException;

	byte[] readAssistantModelBytes(long assistantId) throws ServerAccessException;

	@NotNull
	Set<NameData<?>> readConsoAreasWithoutAuditTrailsForAssistant(long assistantNodeId, Set<Long> sourceAreaIds) throws ServerAccessException;

	@NotNull
	List<ReportExportContainer> readSubsidiaryReports(long folderNodeId) throws ServerAccessException;
}
