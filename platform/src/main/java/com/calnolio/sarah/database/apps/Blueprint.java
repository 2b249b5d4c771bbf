package com.calnolio.sarah.database.apps;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.ModelRoot;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * A program stored in the model from which apps are made: each {@link PersistentApp} is an
 * instance of one blueprint.
 */
public interface Blueprint extends FolderElement {

	@NotNull
	BlueprintMetaInformation getBlueprintMetaInformation();

	/** The model file holding the program. */
	@NotNull
	default String getProgramFileName() {
		return getBlueprintMetaInformation().getProgramFileName();
	}

	/**
	 * Offers the blueprint's program file to the current session's client for download, named after the
	 * blueprint; returns the download key.
	 *
	 * @throws IOException if the program file can't be offered
	 */
	@NotNull
	default String downloadResource() throws IOException {
		String programFileName = getProgramFileName();
		int dot = programFileName.lastIndexOf('.');
		String downloadName = getNameAsString() + (dot < 0 ? "" : programFileName.substring(dot));
		try {
			return ModelRoot.current().getModelFileManager().createDownloadKey(programFileName, downloadName, -1L);
		} catch (IllegalStateException e) {
			throw new IOException("the program file of the blueprint " + getNameAsString() + " can't be offered", e);
		}
	}

	/** The description new apps of the blueprint start with. */
	@NotNull
	MediaDocument getBlueprintDescription();

	@NotNull
	default Name getName() {
		return getNameData().getGlobalName();
	}

	/** A view with the object ID and the name only. */
	@NotNull
	default IdentifiableView createSimpleView() {
		return new IdentifiableView(getObjectID(), getNameData(), getClass().getName(), IdentifiableUtil.getURIPath(this));
	}

	/** The blueprint's values that the panel of an app made from it shows (not its name: the app node has its own). */
	@NotNull
	Map<String, Object> getPanelData();

	/** The apps made from this blueprint. */
	@NotNull
	Iterator<PersistentApp> getAllInstances();

	/** Records an app made from this blueprint; called by the app. */
	void addInstance(@NotNull PersistentApp app);

	/** Forgets an app made from this blueprint; called by the app when it is killed. */
	void removeInstance(@NotNull PersistentApp app);
}
