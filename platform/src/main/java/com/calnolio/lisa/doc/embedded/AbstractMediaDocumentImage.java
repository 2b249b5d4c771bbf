package com.calnolio.lisa.doc.embedded;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image in a media document whose pixels are loaded separately (they may be large).
 */
public abstract class AbstractMediaDocumentImage extends MediaDocumentObject {

	private static final long serialVersionUID = 1L;

	/** Where loading the pixels stands. */
	public enum LoadingState {
		NOT_LOADED, LOADING, LOADED, FAILED
	}

	private transient LoadingState loadingState;
	private transient Image image;

	private int width;
	private int height;
	@Nullable
	private String checksum;
	private final List<MediaDocumentImagePart> parts = new ArrayList<>();
	private boolean showBorder;
	private float zoomFactor = 1f;
	private float pdfZoomFactor = 1f;
	@Nullable
	private String imageCaption;

	protected AbstractMediaDocumentImage(int objectID) {
		super(objectID);
	}

	/**
	 * @param parts the versions of the image (e.g. per language)
	 * @param zoomFactor the zoom on screen, pdfZoomFactor the zoom in PDF documents
	 */
	protected AbstractMediaDocumentImage(int objectID, int width, int height, @Nullable String checksum,
			@Nullable Collection<MediaDocumentImagePart> parts, boolean showBorder, float zoomFactor, float pdfZoomFactor) {
		super(objectID);
		this.width = width;
		this.height = height;
		this.checksum = checksum;
		if (parts != null) {
			this.parts.addAll(parts);
		}
		this.showBorder = showBorder;
		this.zoomFactor = zoomFactor;
		this.pdfZoomFactor = pdfZoomFactor;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** The checksum of the image data; null where it isn't known. */
	@Nullable
	public String getChecksum() {
		return checksum;
	}

	protected void setChecksum(@Nullable String checksum) {
		this.checksum = checksum;
	}

	public int getDocumentImagePartCount() {
		return parts.size();
	}

	@NotNull
	public MediaDocumentImagePart getDocumentImagePart(int index) {
		return parts.get(index);
	}

	@NotNull
	public List<MediaDocumentImagePart> getDocumentImageParts() {
		return Collections.unmodifiableList(parts);
	}

	public boolean isShowBorder() {
		return showBorder;
	}

	public float getZoomFactor() {
		return zoomFactor;
	}

	public float getPdfZoomFactor() {
		return pdfZoomFactor;
	}

	@Nullable
	public String getImageCaption() {
		return imageCaption;
	}

	public void setImageCaption(@Nullable String imageCaption) {
		this.imageCaption = imageCaption;
	}

	@NotNull
	public synchronized LoadingState getLoadingState() {
		return loadingState == null ? LoadingState.NOT_LOADED : loadingState;
	}

	public synchronized void setLoading() {
		loadingState = LoadingState.LOADING;
	}

	public synchronized void setLoaded(@NotNull Image image) {
		this.image = image;
		loadingState = LoadingState.LOADED;
		notifyAll();
	}

	public synchronized void setFailed() {
		image = null;
		loadingState = LoadingState.FAILED;
		notifyAll();
	}

	/** Forgets the loaded pixels, e.g. after the data changed. */
	protected synchronized void resetLoading() {
		image = null;
		loadingState = LoadingState.NOT_LOADED;
	}

	protected void setDocumentImageParts(@NotNull Collection<MediaDocumentImagePart> newParts) {
		parts.clear();
		parts.addAll(newParts);
	}

	/**
	 * Has the source load the pixels and waits until it is done (at most a minute); the state
	 * then tells whether it worked.
	 */
	public void loadBackgroundDataSynchronously(@NotNull com.calnolio.lisa.doc.MediaDocumentSource source) {
		synchronized (this) {
			if (getLoadingState() == LoadingState.LOADED) {
				return;
			}
			setLoading();
		}
		source.loadAsynchronously(this);
		long until = System.currentTimeMillis() + 60_000;
		synchronized (this) {
			long left;
			while (getLoadingState() == LoadingState.LOADING && (left = until - System.currentTimeMillis()) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** The loaded image, or null while it is not loaded. */
	@Nullable
	public synchronized Image getImage() {
		return image;
	}
}
