package com.calnolio.lisa.doc.embedded;

import java.awt.Image;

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

	protected AbstractMediaDocumentImage(int objectID) {
		super(objectID);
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
	}

	public synchronized void setFailed() {
		image = null;
		loadingState = LoadingState.FAILED;
	}

	/** The loaded image, or null while it is not loaded. */
	@Nullable
	public synchronized Image getImage() {
		return image;
	}
}
