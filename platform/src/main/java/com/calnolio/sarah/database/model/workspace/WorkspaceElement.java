package com.calnolio.sarah.database.model.workspace;

import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * An entry of the workspace tree: it opens a section of the client (its section class).
 */
public interface WorkspaceElement extends FolderElement, WorkspaceOIDProvider {

	SectionClass getSectionClass();

	@NotNull
	Symbol getSymbol();
}
