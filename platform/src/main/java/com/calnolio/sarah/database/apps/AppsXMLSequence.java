package com.calnolio.sarah.database.apps;

import java.io.IOException;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;

import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Writes and reads the program library: the top blueprint folders of the model with their
 * blueprints ("BlueprintFolder" elements). A thread can switch the sequence off (e.g. while a
 * model is copied without its apps); then nothing is written or read.
 */
public class AppsXMLSequence extends DefaultXMLSequence {

	private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);
	private static final String FOLDER_TAG = "BlueprintFolder";

	private final String fileName;
	private final boolean restoreBlueprints;

	/**
	 * @param restoreBlueprints whether a restore reads the blueprints (else only a backup writes them)
	 */
	public AppsXMLSequence(@NotNull String fileName, boolean restoreBlueprints) {
		super(fileName);
		this.fileName = fileName;
		this.restoreBlueprints = restoreBlueprints;
	}

	/** Whether the apps sequences are switched off for the current thread. */
	public static boolean isDisabledForCurrentThread() {
		return DISABLED.get();
	}

	/** Switches the apps sequences off (true) or on again (false) for the current thread. */
	public static void setDisabledForCurrentThread(boolean disabled) {
		if (disabled) {
			DISABLED.set(Boolean.TRUE);
		} else {
			DISABLED.remove();
		}
	}

	@Override
	protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
		if (isDisabledForCurrentThread() || !restoreBlueprints || !restoreFile.containsSubModelKey(fileName)) {
			return true;
		}
		try (XMLFileReader reader = restoreFile.getXMLFileReader(fileName)) {
			reader.load();
			for (LNElement element : reader.getRootLNElement().getChildren(FOLDER_TAG)) {
				// a top folder the model makes itself (the model's Apps folder) gets only its children
				Identifiable existing = XMLUtil.containsAttribute(element, "objectID")
					? IdentifiableManager.current().getIdentifiableOptional(XMLUtil.getLong(element, "objectID")).orElse(null) : null;
				if (existing instanceof BlueprintFolder) {
					((BlueprintFolder) existing).restoreChildren(element);
				} else {
					new BlueprintFolder(element);
				}
			}
		}
		return true;
	}

	@Override
	protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
		if (isDisabledForCurrentThread()) {
			return true;
		}
		try (XMLFileWriter writer = backupFile.getXMLFileWriter(fileName)) {
			LNElement root = writer.getRootLNElement();
			for (Identifiable identifiable : IdentifiableManager.current().getAllIdentifiables()) {
				if (identifiable instanceof BlueprintFolder && ((BlueprintFolder) identifiable).getParent() == null) {
					root.addChild(((BlueprintFolder) identifiable).getLNXMLElement(FOLDER_TAG));
				}
			}
		}
		return true;
	}
}
