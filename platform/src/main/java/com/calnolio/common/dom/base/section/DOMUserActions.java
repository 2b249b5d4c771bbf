package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.widgets.LNOptionPane;

import java.io.File;
import java.io.IOException;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What the actions of a document editing section share.
 */
public interface DOMUserActions {

	/** An action whose state (e.g. enabled) follows the state of the section. */
	interface StatefulUserAction {

		void updateState();
	}

	/**
	 * Notes the update (who, when, new checksum) in the section's document and writes it into the file in the oldest
	 * version that can hold it.
	 *
	 * @return whether the file was written; a failure was shown to the user
	 */
	static boolean saveToFile(@NotNull DOMExplorerDetailSection section, @NotNull File file, @Nullable String userName, long userObjectID) {
		AbstractDOMRootNode root = section.getCurrentDOMRoot();
		root.setUpdated(System.currentTimeMillis(), userName, userObjectID);
		try {
			DOMImportExportHandler.createHandlerForDOMExecution().save(root, file, section.getSectionConfig().createDOMXMLStreamHandler(),
					root.getLeastAvailableVersion());
			return true;
		} catch (IOException e) {
			LNOptionPane.showErrorMessage(section, UIText.DE("Speichern"),
					UIText.DE(e.getMessage() == null ? e.toString() : e.getMessage()));
			return false;
		} catch (LicenseException e) {
			LNOptionPane.showErrorMessage(section, LicenseException.ERROR_TITLE, LicenseException.ERROR_MESSAGE);
			return false;
		}
	}
}
