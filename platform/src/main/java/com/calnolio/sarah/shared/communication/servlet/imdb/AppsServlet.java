package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.common.ide.RevisionContainer;
import com.calnolio.common.ide.RevisionID;
import com.calnolio.common.ide.io.IDECheckout;
import com.calnolio.document.locale.TranslatableString;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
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
@Servlet(4032)
public interface AppsServlet extends com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet {

	/** How far an app of a program node has been set up. */
	enum AppState {
		/** the node and its app were just created; the app has not been set up by the user yet */
		CREATED,
		/** the app was set up (or copied from a set-up app) and can be run */
		INITIALIZED,
		/** the app is marked for deletion and can no longer be run */
		DELETING
	}

	@MethodKey(403200) void createProgramWorkspace(@NotNull IdentifiableView parentFolder, @NotNull IdentifiableView blueprintFolder, String name) throws ServerAccessException;

	/** Creates a program node from the blueprint below the parent; says how to run its initial task. */
	@MethodKey(403201) ProgramNodeExecutionContainer createProgramTreeNode(@NotNull IdentifiableView parentView, @NotNull IdentifiableView blueprintFolder, String name) throws ServerAccessException;

	@MethodKey(403202) void updateAppState(long programNodeId, @NotNull AppState state) throws ServerAccessException;

	@NotNull
	@MethodKey(403203) IDECheckout readCheckout(long executableSourceId, RevisionID revisionID) throws ServerAccessException;

	@NotNull
	@MethodKey(403204) List<IdentifiableView> readExecutableSources() throws ServerAccessException;

	@MethodKey(403205) Text readSoftwareVersion(long id) throws ServerAccessException;

	@MethodKey(403206) String executeReadingDownloadResource(long id) throws ServerAccessException;

	@MethodKey(403207) void createBlueprint(long folderId, long executableSourceId, @NotNull UUID dbUUID) throws ServerAccessException;

	@MethodKey(403208) void createBlueprint(long folderId, @NotNull String url) throws ServerAccessException;

	@MethodKey(403209) AppCopyContainer createCopyOfAppContainingNodes(IdentifiableView destination, IdentifiableView[] appNodes) throws ServerAccessException;

	@MethodKey(403210) void updateBlueprintByFile(long blueprintId, String fileName) throws ServerAccessException;

	@MethodKey(403211) RevisionContainer readHeadRevision(long executableSourceId) throws ServerAccessException;

	@MethodKey(403212) List<RevisionContainer> readRevisionContainers(long blueprintId) throws ServerAccessException;

	@MethodKey(403213) AppContainer readAppContainer(long appProviderId) throws ServerAccessException;

	@MethodKey(403214) void updateToHead(long blueprintId) throws ServerAccessException;

	@MethodKey(403215) void createPlatformAssistantNode(long parentId, @NotNull Name name, String programId) throws ServerAccessException;

	@MethodKey(403216) void createHintsAndWarnings(long assistantId, List<TranslatableString> hints, List<TranslatableString> warnings) throws ServerAccessException;

	@MethodKey(403217) byte[] readAssistantModelBytes(long assistantId) throws ServerAccessException;

	@NotNull
	@MethodKey(403218) Set<NameData<?>> readConsoAreasWithoutAuditTrailsForAssistant(long assistantNodeId, Set<Long> sourceAreaIds) throws ServerAccessException;

	@NotNull
	@MethodKey(403219) List<ReportExportContainer> readSubsidiaryReports(long folderNodeId) throws ServerAccessException;
}
