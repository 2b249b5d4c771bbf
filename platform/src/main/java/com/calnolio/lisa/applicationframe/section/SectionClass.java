package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.doc.html.MediaDocument;
import java.io.Serializable;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Describes which kind of section a workspace element opens and who may open it.
 */
public interface SectionClass extends Serializable {

	/** The key of the section this class opens. */
	@NotNull
	String getKey();

	/** Whether the current user may open the section at all. */
	boolean isAccessable();

	/** Whether opening the section also needs a permission on its tree. */
	boolean needsTreePermission();

	/** The name the section is shown under. */
	Data getName();

	/** The symbol the section is shown with. */
	Symbol getSymbol();

	/** What the section is for, as shown in the workspace manager; an empty document when there is no description. */
	@NotNull
	default MediaDocument getDescription() {
		return new MediaDocument();
	}

	/** The class of the {@link SectionGenerator} that builds the section; null where the section is made otherwise. */
	@Nullable
	default String getGeneratorClassName() {
		return null;
	}
}
