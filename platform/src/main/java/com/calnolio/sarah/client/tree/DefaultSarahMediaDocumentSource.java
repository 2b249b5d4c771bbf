package com.calnolio.sarah.client.tree;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.embedded.AbstractMediaDocumentImage;
import com.calnolio.lisa.doc.embedded.FileLoaderObserver;
import com.calnolio.lisa.doc.embedded.MediaDocumentFile;
import com.calnolio.lisa.doc.embedded.MediaDocumentObject;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.MediaDocumentDataServlet;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A media document held by the client, with its title and link. Editors hand their changes back;
 * files and images embedded in the document are loaded from the object that owns it.
 */
public class DefaultSarahMediaDocumentSource implements MediaDocumentSource {

	@Nullable
	private MediaDocumentSourceHyperlinkHandler hyperlinkHandler;
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	@NotNull
	private MediaDocument mediaDocument;
	@NotNull
	private Data<?> mediaDocumentTitle = Text.NIL;
	@Nullable
	private String mediaDocumentURL;
	private long ownerObjectID;
	@Nullable
	private EditorCallback lastEditor;
	private boolean changedByEditor;

	public DefaultSarahMediaDocumentSource() {
		this(null, new MediaDocument());
	}

	public DefaultSarahMediaDocumentSource(@NotNull MediaDocument mediaDocument) {
		this(null, mediaDocument);
	}

	public DefaultSarahMediaDocumentSource(@Nullable MediaDocumentSourceHyperlinkHandler hyperlinkHandler, @NotNull MediaDocument mediaDocument) {
		this.hyperlinkHandler = hyperlinkHandler;
		this.mediaDocument = mediaDocument;
	}

	@NotNull
	@Override
	public MediaDocument getMediaDocument() {
		return mediaDocument;
	}

	/** Replaces the document; the editors showing it reload. */
	public void setMediaDocument(@Nullable MediaDocument mediaDocument) {
		this.mediaDocument = mediaDocument == null ? new MediaDocument() : mediaDocument;
		lastEditor = null;
		fireDocumentSourceChanged();
	}

	/** Tells the listeners (e.g. the editors) that the document or how to show it changed. */
	protected void fireDocumentSourceChanged() {
		for (Listener listener : listeners) {
			listener.documentSourceChanged(this);
		}
	}

	@NotNull
	public Data<?> getMediaDocumentTitle() {
		return mediaDocumentTitle;
	}

	public void setMediaDocumentTitle(@Nullable Data<?> title) {
		this.mediaDocumentTitle = title == null ? Text.NIL : title;
	}

	/** The address of the document, e.g. for printing; null if it has none. */
	@Nullable
	public String getMediaDocumentURL() {
		return mediaDocumentURL;
	}

	public void setMediaDocumentTitleAndURL(@Nullable Data<?> title, @Nullable String url) {
		setMediaDocumentTitle(title);
		this.mediaDocumentURL = url;
	}

	/** The object whose document this is; its embedded files and images are loaded from it. */
	public void setOwnerObjectID(long ownerObjectID) {
		this.ownerObjectID = ownerObjectID;
	}

	public long getOwnerObjectID() {
		return ownerObjectID;
	}

	private final DPSectionModel.CommitAbortListener commitListener = event -> {
		if (event == DPSectionModel.CommitAbortListener.BEFORE_COMMIT) {
			prepareCommit();
		}
	};

	/** Starts serving a detail panel: the panel's object owns the embedded files and images; its commit is prepared here. */
	public void activate(@NotNull DPSectionModel model) {
		model.removeCommitAbortListener(commitListener);
		model.addCommitAbortListener(commitListener);
		if (model.getContext() != null && model.getContext().getCurrentExplorerNode() instanceof IdentifiableView) {
			setOwnerObjectID(((IdentifiableView) model.getContext().getCurrentExplorerNode()).getObjectID());
		}
	}

	/** Stops serving the detail panel. */
	public void deactivate(@NotNull DPSectionModel model) {
		model.removeCommitAbortListener(commitListener);
	}

	@Override
	public void changedByEditor(@NotNull EditorCallback callback) {
		lastEditor = callback;
		changedByEditor = true;
	}

	/** Whether an editor changed the document since {@link #clearChanged()}. */
	public boolean isChangedByEditor() {
		return changedByEditor;
	}

	public void clearChanged() {
		changedByEditor = false;
	}

	/** Takes over the content of the editor that changed the document last, then lets subclasses prepare the commit. */
	public void syncWithEditor() {
		EditorCallback editor = lastEditor;
		if (editor != null && editor.isValid()) {
			mediaDocument = editor.createMediaDocument(isFatObjectsAllowed());
		}
	}

	/** To be called before the changes of the panel the document belongs to are committed. */
	public final void prepareCommit() {
		handlePrepareCommit();
	}

	/**
	 * Prepares the commit of the panel, e.g. copies the editor's document into the object it
	 * belongs to; nothing by default.
	 */
	protected void handlePrepareCommit() {
	}

	@Override
	public boolean isFatObjectsAllowed() {
		return true;
	}

	@Override
	public void loadAsynchronously(@NotNull MediaDocumentFile file, @NotNull File targetFile, @NotNull FileLoaderObserver observer) {
		Object embedded = file;
		if (!(embedded instanceof MediaDocumentObject)) {
			observer.failed(new IOException("the file carries no embedded object ID"));
			return;
		}
		int embeddedID = ((MediaDocumentObject) embedded).getObjectID();
		long owner = ownerObjectID;
		CompletableFuture.runAsync(() -> {
			try {
				Files.write(targetFile.toPath(), ServletAccess.get(MediaDocumentDataServlet.class).readEmbeddedObjectData(owner, embeddedID));
				SwingUtilities.invokeLater(() -> observer.succeeded(targetFile));
			} catch (IOException | ServerAccessException e) {
				SwingUtilities.invokeLater(() -> observer.failed(e));
			}
		});
	}

	@Override
	public void loadAsynchronously(@NotNull AbstractMediaDocumentImage image) {
		image.setLoading();
		long owner = ownerObjectID;
		CompletableFuture.runAsync(() -> {
			try {
				byte[] data = ServletAccess.get(MediaDocumentDataServlet.class).readEmbeddedObjectData(owner, image.getObjectID());
				BufferedImage loaded = ImageIO.read(new ByteArrayInputStream(data));
				if (loaded == null) {
					image.setFailed();
				} else {
					image.setLoaded(loaded);
				}
			} catch (IOException | ServerAccessException e) {
				image.setFailed();
			}
		});
	}

	@Nullable
	@Override
	public MediaDocumentSourceHyperlinkHandler getHyperlinkHandler() {
		return hyperlinkHandler;
	}

	public void setHyperlinkHandler(@Nullable MediaDocumentSourceHyperlinkHandler hyperlinkHandler) {
		this.hyperlinkHandler = hyperlinkHandler;
	}

	@Override
	public void addMediaDocumentSourceListener(@NotNull Listener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeMediaDocumentSourceListener(@NotNull Listener listener) {
		listeners.remove(listener);
	}
}
