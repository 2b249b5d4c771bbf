package com.calnolio.sarah.database.model.workspace;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;

import ln.base_data.text.NameData;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives workspace elements and folders read from older files their (translatable) names once the
 * import is done. There is one per import, registered with the global import finalizer.
 */
public final class WorkspaceTranslationFinalizer implements XMLImportFinalizer.Finalizer {

	private final Map<Identifiable, NameData<?>> names = new LinkedHashMap<>();

	private WorkspaceTranslationFinalizer() {
	}

	/** The finalizer of the current import (made and registered on first use). */
	@NotNull
	public static WorkspaceTranslationFinalizer createFinalizer() {
		XMLImportFinalizer global = XMLImportFinalizer.getGlobalXMLImportFinalizer();
		List<WorkspaceTranslationFinalizer> existing = global.getFinalizers(WorkspaceTranslationFinalizer.class);
		if (!existing.isEmpty()) {
			return existing.get(0);
		}
		WorkspaceTranslationFinalizer finalizer = new WorkspaceTranslationFinalizer();
		global.addFinalizer(finalizer);
		return finalizer;
	}

	/** Gives the element the name at the end of the import. */
	public void addAttributable(@NotNull Identifiable element, @NotNull NameData<?> name) {
		names.put(element, name);
	}

	/** A new workspace folder that gets the name at the end of the import. */
	@NotNull
	public DefaultWorkspaceFolder createFolder(@NotNull NameData<?> name) {
		DefaultWorkspaceFolder folder = new DefaultWorkspaceFolder(name);
		addAttributable(folder, name);
		return folder;
	}

	/**
	 * The folder read from the element, which gets the name at the end of the import; a new folder
	 * where the file has no such element.
	 */
	@NotNull
	public DefaultWorkspaceFolder createFolder(@Nullable LNElement element, @NotNull NameData<?> name) {
		if (element == null) {
			return createFolder(name);
		}
		DefaultWorkspaceFolder folder = new DefaultWorkspaceFolder(element);
		addAttributable(folder, name);
		return folder;
	}

	/** Gives the element the name now. */
	public static void updateLanguageAttributes(@NotNull Identifiable element, @NotNull NameData<?> name) {
		if (element instanceof DefaultIdentifiable && ((DefaultIdentifiable) element).setNameWithoutFiring(name)) {
			element.scheduleModelEditEvent();
		}
	}

	@Override
	public void execute() {
		for (Map.Entry<Identifiable, NameData<?>> entry : names.entrySet()) {
			updateLanguageAttributes(entry.getKey(), entry.getValue());
		}
		names.clear();
	}
}
