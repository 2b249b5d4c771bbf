/*
 * Gives a folder for text templates whose constructors all hand their argument to AbstractFolder:
 * a name for a new folder, an XML element, or a log or instance element when the store restores
 * it.
 */
package com.calnolio.sarah.database.model.tree.doc;

import com.calnolio.sarah.database.model.AbstractFolder;

import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * A folder of text templates.
 */
public class PersistentTextTemplateFolder extends AbstractFolder {

	public PersistentTextTemplateFolder(@NotNull NameData name) {
		super(name);
	}

	public PersistentTextTemplateFolder(@NotNull LNElement element) {
		super(element);
	}

	public PersistentTextTemplateFolder(LogConstructorElement element) {
		super(element);
	}

	public PersistentTextTemplateFolder(InstanceConstructorElement element) {
		super(element);
	}
}
