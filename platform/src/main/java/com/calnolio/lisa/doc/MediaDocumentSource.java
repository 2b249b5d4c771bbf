package com.calnolio.lisa.doc;

import java.io.File;

import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.FileLoaderObserver;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Where an editor gets the media document it shows, and where it hands back what the user
 * changed. Also loads the files and images the document refers to.
 */
public interface MediaDocumentSource {

	/** The paragraph style of normal text. */
	String ID_P_NORMAL = "p_normal";

	/** The document of the topic a text reference names, as an editor shows it in place; null where the source knows none. */
	@Nullable
	default MediaDocument resolveTextReference(long referencedTopicOID) {
		return null;
	}

	/** The text a place holder stands for, as an editor shows it in place; null where the source knows none. */
	@Nullable
	default String resolvePlaceHolderText(@NotNull MediaDocumentPlaceHolder placeHolder) {
		return null;
	}

	/** Hands the editor's current content to the source. */
	interface EditorCallback {

		/** Whether the editor's content can be taken (e.g. no edit is half done). */
		boolean isValid();

		/** The editor's content as a new document; withFatObjects includes the data of embedded files. */
		@NotNull
		MediaDocument createMediaDocument(boolean withFatObjects);
	}

	/** Told when the source's document was replaced. */
	interface Listener {
		void documentSourceChanged(@NotNull MediaDocumentSource source);
	}

	/** The document; null where the source holds none yet (an editor shows it empty). */
	@Nullable
	MediaDocument getMediaDocument();

	/** The character styles an editor offers for documents of this source. */
	@NotNull
	default CharacterStyle[] getEditorCharacterStyles() {
		return new CharacterStyle[] { new CharacterStyle("c_strong", ln.base_data.i18n.UIText.DE("Fett")),
				new CharacterStyle("c_emphasis", ln.base_data.i18n.UIText.DE("Kursiv")) };
	}

	/** The character style of the ID in the named style set ("editor" for the editor's); null where unknown. */
	@Nullable
	default CharacterStyle getCharacterStyle(@NotNull String styleSet, @Nullable String id) {
		if ("editor".equals(styleSet)) {
			for (CharacterStyle style : getEditorCharacterStyles()) {
				if (style.getId().equals(id)) {
					return style;
				}
			}
		}
		return null;
	}

	/** Called by an editor after the user changed the document. */
	void changedByEditor(@NotNull EditorCallback callback);

	/** Whether embedded files may carry their data inside the document. */
	boolean isFatObjectsAllowed();

	/** Loads the file's data into targetFile and tells the observer. */
	void loadAsynchronously(@NotNull MediaDocumentFile file, @NotNull File targetFile, @NotNull FileLoaderObserver observer);

	/** Loads the image's pixels into it. */
	void loadAsynchronously(@NotNull AbstractMediaDocumentImage image);

	@Nullable
	MediaDocumentSourceHyperlinkHandler getHyperlinkHandler();

	void addMediaDocumentSourceListener(@NotNull Listener listener);

	void removeMediaDocumentSourceListener(@NotNull Listener listener);
}
