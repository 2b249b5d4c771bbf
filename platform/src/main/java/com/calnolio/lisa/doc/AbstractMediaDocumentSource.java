package com.calnolio.lisa.doc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common part of media document sources: listeners, the link handler, the document's title
 * and URL, and the changes an editor reported.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractMediaDocumentSource implements MediaDocumentSource {

	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private MediaDocumentSourceHyperlinkHandler hyperlinkHandler;
	private Data title = Text.NIL;
	private String url;
	private EditorCallback editorCallback;

	@Override
	@Nullable
	public MediaDocumentSourceHyperlinkHandler getHyperlinkHandler() {
		return hyperlinkHandler;
	}

	public void setHyperlinkHandler(@Nullable MediaDocumentSourceHyperlinkHandler hyperlinkHandler) {
		this.hyperlinkHandler = hyperlinkHandler;
	}

	@NotNull
	public Data getMediaDocumentTitle() {
		return title;
	}

	public void setMediaDocumentTitle(@NotNull Data title) {
		this.title = title;
	}

	/** The URL the document is found at (e.g. to link to it from a print), or null. */
	@Nullable
	public String getMediaDocumentURL() {
		return url;
	}

	public void setMediaDocumentTitleAndURL(@NotNull Data title, @Nullable String url) {
		this.title = title;
		this.url = url;
	}

	/** Remembers the editor's change; {@link #syncWithEditor()} takes it over. */
	@Override
	public void changedByEditor(@NotNull EditorCallback callback) {
		this.editorCallback = callback;
	}

	public boolean isChangedByEditor() {
		return editorCallback != null;
	}

	/** Takes over the editor's content if it changed and is valid; true if it was taken. */
	public boolean syncWithEditor() {
		EditorCallback callback = editorCallback;
		if (callback == null || !callback.isValid()) {
			return false;
		}
		takeOverFromEditor(callback.createMediaDocument(isFatObjectsAllowed()));
		return true;
	}

	/** Forgets the editor's changes. */
	public void clearChanged() {
		editorCallback = null;
	}

	/**
	 * Stores a document the editor made. Sources that can store one override this; the default
	 * refuses, as such a source is read-only.
	 */
	protected void takeOverFromEditor(@NotNull MediaDocument document) {
		throw new IllegalStateException(getClass().getName() + " cannot store documents");
	}

	@Override
	public boolean isFatObjectsAllowed() {
		return true;
	}

	@Override
	public void addMediaDocumentSourceListener(@NotNull Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeMediaDocumentSourceListener(@NotNull Listener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners (e.g. the editors) that the document was replaced. */
	protected void fireDocumentSourceChanged() {
		for (Listener listener : listeners) {
			listener.documentSourceChanged(this);
		}
	}
}
