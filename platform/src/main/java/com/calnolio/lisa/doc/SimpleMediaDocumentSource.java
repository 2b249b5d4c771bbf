package com.calnolio.lisa.doc;

import java.io.File;

import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.FileLoaderObserver;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * A source holding a document in memory. It has no files or images to load: loading one fails.
 */
public class SimpleMediaDocumentSource extends AbstractMediaDocumentSource {

	private MediaDocument mediaDocument;

	public SimpleMediaDocumentSource() {
		this(new MediaDocument());
	}

	public SimpleMediaDocumentSource(@NotNull MediaDocument mediaDocument) {
		this.mediaDocument = mediaDocument;
	}

	@Override
	@NotNull
	public MediaDocument getMediaDocument() {
		return mediaDocument;
	}

	/** Replaces the document and tells the editors showing it. */
	public void setMediaDocument(@NotNull MediaDocument mediaDocument) {
		this.mediaDocument = mediaDocument;
		fireDocumentSourceChanged();
	}

	/** Keeps the editor's document without telling the editor (it shows it already). */
	@Override
	public void changedByEditor(@NotNull EditorCallback callback) {
		super.changedByEditor(callback);
		if (callback.isValid()) {
			mediaDocument = callback.createMediaDocument(isFatObjectsAllowed());
		}
	}

	@Override
	protected void takeOverFromEditor(@NotNull MediaDocument document) {
		mediaDocument = document;
	}

	@Override
	public void loadAsynchronously(@NotNull MediaDocumentFile file, @NotNull File targetFile,
			@NotNull FileLoaderObserver observer) {
		observer.failed(new java.io.FileNotFoundException("The document holds no file data: " + targetFile.getName()));
	}

	@Override
	public void loadAsynchronously(@NotNull AbstractMediaDocumentImage image) {
		image.setFailed();
	}
}
