/*
 * Describes an image of one of three kinds, fixed by the factory used: an icon URI with a size, a
 * stack of layers, or a file extension. Only the fields of that kind are set; the others stay null
 * or an empty layer list. Images act as values: disabled() returns a copy with the greyed flag
 * set. equals and hashCode cover every field, so stacks compare layer by layer in order. toString
 * picks its format by kind.
 */
package com.calnolio.document.attribute;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.io.Uri;
import com.calnolio.base.string.Text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image in a document: an icon resource of a size, icons drawn over one another, or the icon of a
 * file type given by its extension.
 */
public final class Image implements java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public enum Kind
	{
		ICON, STACKED, FILE_EXTENSION
	}

	private final Kind kind;
	@Nullable
	private final Uri uri;
	@Nullable
	private final IconSize size;
	private final List<Image> layers;
	@Nullable
	private final Text fileExtension;
	private final boolean disabled;


	/**
	 * Every factory goes through here, so each new image starts enabled; only disabled() sets the
	 * flag.
	 */
	private Image(Kind kind, @Nullable Uri uri, @Nullable IconSize size, List<Image> layers, @Nullable Text fileExtension)
	{
		this(kind, uri, size, layers, fileExtension, false);
	}


	private Image(Kind kind, @Nullable Uri uri, @Nullable IconSize size, List<Image> layers, @Nullable Text fileExtension, boolean disabled)
	{
		this.kind = kind;
		this.uri = uri;
		this.size = size;
		this.layers = layers;
		this.fileExtension = fileExtension;
		this.disabled = disabled;
	}


	/** The same image, shown greyed out. */
	public Image disabled()
	{
		// Keeps every other field, so the copy shares the same layer list; calling it again gives
		// an equal image.
		return new Image(kind, uri, size, layers, fileExtension, true);
	}


	public boolean isDisabled()
	{
		return disabled;
	}


	public static Image ofIcon(@NotNull Uri uri, @NotNull IconSize size)
	{
		return new Image(Kind.ICON, Objects.requireNonNull(uri), Objects.requireNonNull(size), Collections.emptyList(), null);
	}


	/** The first image is the bottom layer. */
	public static Image ofStacked(@NotNull IList<Image> images)
	{
		// Copies the items into a new list that is then wrapped unmodifiable, so later changes to
		// the argument don't reach the stack.
		List<Image> layers = new ArrayList<>();
		for (Image image : images)
		{
			layers.add(image);
		}
		return new Image(Kind.STACKED, null, null, Collections.unmodifiableList(layers), null);
	}


	public static Image ofFileExtension(@NotNull Text fileExtension)
	{
		return new Image(Kind.FILE_EXTENSION, null, null, Collections.emptyList(), Objects.requireNonNull(fileExtension));
	}


	public Kind getKind()
	{
		return kind;
	}


	@Nullable
	public Uri getUri()
	{
		return uri;
	}


	@Nullable
	public IconSize getSize()
	{
		return size;
	}


	public List<Image> getLayers()
	{
		return layers;
	}


	@Nullable
	public Text getFileExtension()
	{
		return fileExtension;
	}


	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Image))
		{
			return false;
		}
		Image other = (Image) o;
		// Comparing layers with List.equals recurses into each layer's equals, so nested stacks
		// are compared in full.
		return kind == other.kind && disabled == other.disabled && Objects.equals(uri, other.uri) && size == other.size && layers.equals(other.layers)
				&& Objects.equals(fileExtension, other.fileExtension);
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(kind, uri, size, layers, fileExtension, disabled);
	}


	@Override
	public String toString()
	{
		switch (kind)
		{
			case ICON:
				return "Image[" + uri + ", " + size + "]";
			case STACKED:
				return "Image" + layers;
			// Covers FILE_EXTENSION, the only kind left after ICON and STACKED.
			default:
				return "Image[." + fileExtension + "]";
		}
	}
}
