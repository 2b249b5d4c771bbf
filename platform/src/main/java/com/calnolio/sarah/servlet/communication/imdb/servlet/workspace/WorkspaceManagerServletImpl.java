package com.calnolio.sarah.servlet.communication.imdb.servlet.workspace;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.DefaultTree;
import com.calnolio.sarah.database.model.workspace.DescriptionEditable;
import com.calnolio.sarah.database.model.workspace.SymbolEditable;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.workspace.WorkspaceManagerServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

/**
 * The settings of the workspace manager: the file types users may upload and the directory structures.
 */
public class WorkspaceManagerServletImpl extends AbstractIMDBServlet implements WorkspaceManagerServlet {

	/** Sets the file extensions users may upload (each once, blank ones left out). */
	@Override
	public void updateFileTypeUploadWhitelist(List<String> fileTypes) throws ServerAccessException {
		if (!SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
			throw new ServerAccessException((Data) UIText.DE("Keine Berechtigung, den Arbeitsbereich-Manager einzurichten."));
		}
		List<String> extensions = new ArrayList<>();
		for (String fileType : fileTypes == null ? List.<String>of() : fileTypes) {
			String extension = fileType == null ? "" : fileType.trim();
			if (!extension.isEmpty()) {
				extensions.add(extension);
			}
		}
		ModelRoot.current().getWorkspaceManager().setUploadWhitelist(extensions);
	}

	@Override
	public List<String> readFileTypeUploadWhitelist() throws ServerAccessException {
		return new ArrayList<>(ModelRoot.current().getWorkspaceManager().getUploadWhitelist());
	}

	/** The plain directory structures (trees) of the workspace that the user may read, in workspace order. */
	@Override
	public List<TreeDataNode> readAllDirectoryStructures() throws ServerAccessException {
		List<TreeDataNode> result = new ArrayList<>();
		for (DefaultTree tree : ModelRoot.current().getWorkspaceManager().getAllWorkspaces(DefaultTree.class)) {
			if (tree.hasRQLPermission(false)) {
				result.add(tree.createTreeDataNode());
			}
		}
		return result;
	}

	/**
	 * The update every workspace shares: name, description (desktop) and symbol (template), where the
	 * workspace holds them. Visibility and view providers have no place in the model of a plain workspace,
	 * so subclass servlets handle them where their workspace keeps them.
	 */
	public static void doUpdateWorkspace(long oid, @Nullable NameData nameData, boolean visible, @Nullable MediaDocument desktop,
			@Nullable Symbol selectedTemplate, @Nullable Map<String, Object> viewProviderMap) throws IdentifiableNotFoundException {
		Identifiable workspace = IdentifiableManager.current().getIdentifiable(oid);
		if (nameData != null && workspace instanceof DefaultIdentifiable) {
			((DefaultIdentifiable) workspace).setName(nameData);
		}
		if (desktop != null && workspace instanceof DescriptionEditable) {
			((DescriptionEditable) workspace).setDescription(desktop);
		}
		if (selectedTemplate != null && workspace instanceof SymbolEditable) {
			((SymbolEditable) workspace).setSymbol(selectedTemplate);
		}
	}
}
