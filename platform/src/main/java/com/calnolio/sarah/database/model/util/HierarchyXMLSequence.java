/*
 * Backs up and restores one model hierarchy as a single XML file named after the sequence, and
 * leaves each element's conversion to the support object. A null identifiable passed to the
 * support stands for the top level, so the children of the file's root element are the top-level
 * elements. Restore wraps the createChild calls between startImporting and endImporting; backup
 * writes the version ID, then each top-level element by index.
 */
package com.calnolio.sarah.database.model.util;

import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import java.io.IOException;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads a model's hierarchy through its HierarchyXMLSupport: the top-level elements (each with the
 * elements below it) are the children of the file's root element.
 */
public class HierarchyXMLSequence extends DefaultXMLSequence {

	@NotNull
	private final HierarchyXMLSupport support;

	public HierarchyXMLSequence(@NotNull String name, @NotNull HierarchyXMLSupport support) {
		super(name);
		this.support = support;
	}

	@Override
	protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
		// A restore file without an entry for this sequence counts as restored, and no import is
		// started.
		if (!restoreFile.containsSubModelKey(getName())) {
			return true;
		}
		support.startImporting();
		try (XMLFileReader reader = restoreFile.getXMLFileReader(getName())) {
			reader.load();
			for (LNElement element : reader.getRootLNElement().getChildren()) {
				support.createChild(null, element);
			}
		}
		// The reader is already closed here, and the result of endImporting becomes the result of
		// the restore.
		return support.endImporting(context);
	}

	@Override
	protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
		XMLFileWriter writer = backupFile.getXMLFileWriter(getName());
		writer.setVersionID(support.getVersionID());
		int count = support.getChildCount(null);
		for (int i = 0; i < count; i++) {
			writer.getRootLNElement().addChild(support.getXMLElement(null, i));
		}
		writer.close();
		return true;
	}
}
