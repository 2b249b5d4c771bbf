/*
 * Client actions on help tree nodes that change per-language data on the server through
 * AdamHelpServlet. The three translation actions share one template: doExecute asks the subclass
 * for a replacement embedded object (image, symbol or file) and sends it with the node's object
 * ID, the object ID and the language to updateMediaDocumentObject. A null replacement means the
 * user cancelled, and nothing is sent. DeleteTranslationAction uses the same server call with a
 * null object, and TranslationNecessityAction toggles the node's translation state for one
 * language. Server access errors are shown in the UI and not rethrown.
 */
package com.calnolio.adam.client.sections.help;

import com.calnolio.adam.shared.HelpLanguageContainer;
import com.calnolio.adam.shared.communication.servlet.imdb.AdamHelpServlet;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentImage;
import com.calnolio.lisa.doc.embedded.MediaDocumentImageEditor;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.embedded.MediaDocumentSymbol;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.MediaPart;
import com.calnolio.lisa.doc.html.MediaPartBrowser;
import com.calnolio.lisa.doc.html.MediaPartPath;
import com.calnolio.lisa.doc.html.ObjectContent;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.clipboard.ImageClipboardContent;
import com.calnolio.lisa.util.filehandling.FileUtil;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.lisa.widgets.complexdata.ComplexDataResult;
import com.calnolio.lisa.widgets.field.CascadingSymbolChooserDialogCreator;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Actions on Help Tree nodes.
 * 
 */
class HelpActions {

	/**
	 * Only a holder for the nested action classes; the constructor throws, so even a reflective
	 * call cannot create an instance.
	 */
	private HelpActions() {
		throw new UnsupportedOperationException("no instance necessary");
	}

	private static abstract class MediaDocumentObjectAction extends ClientUserAction {
		private final TreeDataNode node;
		private final String language;
		/**
		 * ID of the embedded object in the help document; each subclass builds its replacement
		 * with this same ID, so the server update targets the object being translated.
		 */
		private final int mediaDocumentObjectID;

		protected MediaDocumentObjectAction(UIContext context, @NotNull Data localizedName, TreeDataNode node,
				String language, int mediaDocumentObjectID) {
			super(context, localizedName);
			this.node = node;
			this.language = language;
			this.mediaDocumentObjectID = mediaDocumentObjectID;
		}

		@Override
		protected final void doExecute(ActionEvent e) {
			// Runs the subclass hook first, which may open a modal dialog; only a non-null result
			// reaches the server.
			MediaDocumentObject newMediaDocumentObject = getNewMediaDocumentObject();
			if (newMediaDocumentObject != null) {
				try {
					// update server
					ServletAccess.get(AdamHelpServlet.class).updateMediaDocumentObject(node.getObjectID(),
							getMediaDocumentObjectID(), language, newMediaDocumentObject);
				} catch (ServerAccessException ex) {
					// The failure is reported to the user and the action ends normally, so callers
					// never see the exception.
					ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
				}
			}
		}

		protected int getMediaDocumentObjectID() {
			return mediaDocumentObjectID;
		}

		/**
		 * Called once per execution; return null to cancel without a server call.
		 */
		protected abstract MediaDocumentObject getNewMediaDocumentObject();
	}

	/**
	 * Removes one object's translation for one language by passing null as the new object to the
	 * same server update the translation actions use.
	 */
	static class DeleteTranslationAction extends ClientUserAction {
		private final TreeDataNode node;
		private final String language;
		private final int mediaDocumentObjectID;

		DeleteTranslationAction(UIContext context, TreeDataNode node, String language, int mediaDocumentObjectID) {
			super(context, UIText.DE("Übersetzung löschen"));
			this.language = language;
			this.mediaDocumentObjectID = mediaDocumentObjectID;
			this.node = node;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			try {
				ServletAccess.get(AdamHelpServlet.class).updateMediaDocumentObject(node.getObjectID(),
						mediaDocumentObjectID, language, null);
			} catch (ServerAccessException ex) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}

		}
	}

	static class ImageTranslationAction extends MediaDocumentObjectAction {

		private final MediaDocumentSource source;
		private final MediaDocument document;
		private final MediaDocumentImage originalImage;
		/**
		 * True edits the image already stored in the document; false starts from a clipboard image
		 * or from a copy of the original image.
		 */
		private final boolean editExisting;

		ImageTranslationAction(UIContext context, TreeDataNode node, String language, MediaDocumentImage image,
				boolean editExisting, MediaDocument document, MediaDocumentSource source) {
			super(context, editExisting ? UIText.DE("Grafik bearbeiten") : UIText.DE("Grafik übersetzen"), node,
					language, image.getObjectID());
			this.document = document;
			this.originalImage = image;
			this.editExisting = editExisting;
			this.source = source;
		}

		@Override
		protected MediaDocumentObject getNewMediaDocumentObject() {
			// The chosen start image is passed to the editor, so the user always edits something
			// already filled in.
			MediaDocumentImage image = editExisting ? findImageInDocument() : imageFromClipboardOrCopy();
			MediaDocumentImageEditor.Result result = MediaDocumentImageEditor.show(
					getUIContext().getUiContainer().getXWindowOrNull(), getUIContext(), image, false);
			// A cancelled editor yields null, which makes doExecute skip the server update.
			return result.wasDialogCanceled() ? null : result.getImage();
		}

		private MediaDocumentImage findImageInDocument() {
			// A one-element array lets the lambda store its result, because a captured local
			// variable must be effectively final.
			final MediaDocumentImage[] images = new MediaDocumentImage[1];
			// 2 stops browsing once the image is found, 1 continues
			MediaPartBrowser browser = (MediaPartPath path) -> {
				MediaPart p = path.getLast();
				// Matches on object ID, not identity, so the document's own instance is used
				// rather than originalImage.
				if (p instanceof ObjectContent
						&& ((ObjectContent) p).getMediaDocumentObject().getObjectID() == getMediaDocumentObjectID()) {
					images[0] = (MediaDocumentImage) ((ObjectContent) p).getMediaDocumentObject();
					return 2;
				}
				return 1;
			};
			document.browse(browser);
			// Background data is loaded synchronously from source before the editor opens, so the
			// image is complete when it is shown.
			images[0].loadBackgroundDataSynchronously(source);
			return images[0];
		}

		private MediaDocumentImage imageFromClipboardOrCopy() {
			Image image = ImageClipboardContent.imageFromClipboard();
			// A clipboard image takes priority: it is converted to PNG bytes and keeps its own
			// width and height under this object's ID. Otherwise the original image is copied
			// under the same ID.
			return image != null ? new MediaDocumentImage(getMediaDocumentObjectID(),
					LNSwingUtilities.transformImageToPNG(image), image.getWidth(null), image.getHeight(null), false,
					1f, 1f) : (MediaDocumentImage) originalImage.createCopy(getMediaDocumentObjectID());
		}
	}

	static class SymbolTranslationAction extends MediaDocumentObjectAction {

		private final Symbol symbol;

		SymbolTranslationAction(UIContext context, TreeDataNode node, String language, @NotNull MediaDocumentSymbol symbol) {
			super(context, UIText.DE("Symbol übersetzen"), node, language, symbol.getObjectID());
			// Only the Symbol is kept; it preselects the chooser dialog on each run.
			this.symbol = symbol.getSymbol();
		}

		@Override
		protected MediaDocumentObject getNewMediaDocumentObject() {
			ComplexDataResult result = CascadingSymbolChooserDialogCreator.showDialog(getUIContext(),
					(byte) 2, symbol);
			Symbol symb = (Symbol) result.getResult();
			// Either an empty (NIL) choice or a cancelled dialog returns null, so no update is
			// sent.
			if (symb.isNIL() || result.wasDialogCanceled()) {
				return null;
			} else {
				return new MediaDocumentSymbol(getMediaDocumentObjectID(), symb, true);
			}
		}
	}

	static class FileTranslationAction extends MediaDocumentObjectAction {

		FileTranslationAction(UIContext context, TreeDataNode node, String language, MediaDocumentFile file) {
			super(context, UIText.DE("Datei übersetzen"), node, language, file.getObjectID());
		}

		@Override
		protected MediaDocumentObject getNewMediaDocumentObject() {
			// A null file means the chooser was closed without a choice, which leads to the null
			// return below.
			File file = LisaFileSupport.displayOpenFileChooser(UIText.DE("Datei einfügen"), getUIContext().getXWindow());
			if (file != null) {
				MediaDocumentFile newFile;
				try {
					newFile = new MediaDocumentFile(getMediaDocumentObjectID(), file, true);
				} catch (IOException e) {
					// Failure to build the file object is rethrown unchecked, so it escapes
					// doExecute instead of being shown as a server error.
					throw new RuntimeException(e);
				}
				try {
					File zipFile = newFile.getLocalFile();
					// The local file is zipped and checksummed. If either step fails, the zipped
					// data is cleared to null and the file object is still returned.
					newFile.setZippedData(FileUtil.zip(zipFile), FileUtil.calculateCheckSum(zipFile));
				} catch (IOException e) {
					newFile.setZippedData(null, null);
				}
				return newFile;
			}
			return null;
		}
	}

	static class TranslationNecessityAction extends ClientUserAction {

		private final TreeDataNode node;
		private final int languageID;
		private final HelpLanguageContainer.TranslationState translationState;

		TranslationNecessityAction(UIContext context, TreeDataNode node, int languageID,
				HelpLanguageContainer.TranslationState translationState) {
			super(context, UIText.DE("Muss nicht übersetzt werden"));
			// Shown as a checkbox, checked when the current state is UNNECESSARY.
			setCheckBox(true);
			setSelected(translationState == HelpLanguageContainer.TranslationState.UNNECESSARY);

			this.node = node;
			this.languageID = languageID;
			this.translationState = translationState;
		}

		@Override
		protected void doExecute(ActionEvent e) {
			try {
				// Toggles the state: UNNECESSARY becomes MISSING, and any other state becomes
				// UNNECESSARY. For example, an unchecked box with state MISSING sends UNNECESSARY.
				HelpLanguageContainer.TranslationState newState = translationState == HelpLanguageContainer.TranslationState.UNNECESSARY ? HelpLanguageContainer.TranslationState.MISSING
						: HelpLanguageContainer.TranslationState.UNNECESSARY;
				ServletAccess.get(AdamHelpServlet.class).updateObjectTranslationState(node.getObjectID(), languageID,
						newState);
			} catch (ServerAccessException ex) {
				ServerAccessUIUtil.showErrorMessage(getUIContext(), ex);
			}
		}

	}

}
