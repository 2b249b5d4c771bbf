package com.calnolio.sarah.database.model.workspace;

import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace element whose description the user can edit.
 */
public interface DescriptionEditable {

	@NotNull
	MediaDocument getMediaDocument();

	void setDescription(@NotNull MediaDocument description);
}
