/*
 * Holds a drawing's background both as encoded bytes and as the decoded image, its pixel size, and
 * an ordered list of layers. Every mutating method ends in fireChanged, which sets the changed
 * flag and calls each listener synchronously; clearChanged only resets the flag and notifies no
 * one. The size is set on its own through setSize and does not follow the background.
 */
package com.calnolio.lisa.widgets.draw;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A drawing: a background image of a size and layers over it. Tells its listeners of each change
 * and remembers that it changed until {@link #clearChanged()}.
 */
public class DrawModel {

	@Nullable
	private byte[] backgroundData;
	/**
	 * Decoded from backgroundData; can be null while bytes are present, when no reader recognises
	 * them or reading fails.
	 */
	@Nullable
	private BufferedImage background;
	/**
	 * Starts at zero; only setSize changes width and height.
	 */
	private int width;
	private int height;
	/**
	 * List order is paint order: the last element is the top layer.
	 */
	private final List<Drawable> children = new ArrayList<>();
	/**
	 * A copy-on-write list lets a listener add or remove listeners during notification without
	 * breaking the loop.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
	private boolean changed;

	/** Removes the background and all layers. */
	public void clear() {
		backgroundData = null;
		background = null;
		children.clear();
		fireChanged();
	}

	/** The background image file's bytes; null for none. */
	public void setBackgroundData(@Nullable byte[] data) {
		// Cloned, so later writes to the caller's array do not change the stored bytes.
		backgroundData = data == null ? null : data.clone();
		background = null;
		if (data != null) {
			try {
				background = ImageIO.read(new ByteArrayInputStream(data));
			} catch (IOException e) {
				background = null;
			}
		}
		fireChanged();
	}

	@Nullable
	public byte[] getBackgroundData() {
		return backgroundData == null ? null : backgroundData.clone();
	}

	@Nullable
	public BufferedImage getBackground() {
		return background;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		fireChanged();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@NotNull
	public List<Drawable> getChildren() {
		// A read-only view of the live list that reflects later adds and removes; changes must go
		// through add and remove so that listeners fire.
		return Collections.unmodifiableList(children);
	}

	public void add(@NotNull Drawable drawable) {
		children.add(drawable);
		fireChanged();
	}

	public void remove(@NotNull Drawable drawable) {
		// Matches by equals, which Drawable does not override, so only that same object is
		// removed; nothing fires when it was absent.
		if (children.remove(drawable)) {
			fireChanged();
		}
	}

	public boolean isChanged() {
		return changed;
	}

	public void clearChanged() {
		changed = false;
	}

	public void addChangeListener(@NotNull ChangeListener listener) {
		listeners.add(listener);
	}

	public void removeChangeListener(@NotNull ChangeListener listener) {
		listeners.remove(listener);
	}

	private void fireChanged() {
		// The flag is set before notifying, so a listener reading isChanged already sees true.
		changed = true;
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener listener : listeners) {
			listener.stateChanged(event);
		}
	}
}
