/*
 * Holds an image's bytes, width and height as three persistent fields, with indices 0 to 2 in the
 * order of FIELDS. setImage and the getters go through the change manager with the current
 * transaction, or null where none is open, so a rollback can undo the changes. The _ln_ methods
 * give the persistence layer raw access to the fields by index. fillLNXMLElement and the LNElement
 * constructor write and read the same three attributes. Byte arrays are cloned on the way in and
 * on the way out.
 */
package com.calnolio.user.database.model;

import com.calnolio.user.shared.misc.ImageContainer;

import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An image kept in the model: the image file's bytes and its size in pixels. Changes are undone
 * on rollback.
 */
public class PersistentImage extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * The order must match the cases in _ln_getFieldValue and _ln_setFieldValue.
	 */
	private static final String[] FIELDS = { "imageData", "width", "height" };

	private byte[] imageData;
	private int width;
	private int height;

	/** An empty image. */
	public PersistentImage() {
		// Gives an empty array, never null, so getImageData's clone works; width and height stay
		// 0.
		imageData = new byte[0];
	}

	/** Reads the element written by fillLNXMLElement. */
	public PersistentImage(@NotNull LNElement element) {
		// Missing attributes give empty data and sizes of 0.
		imageData = XMLUtil.containsAttribute(element, "data") ? XMLUtil.getByteArray(element, "data") : new byte[0];
		width = XMLUtil.getInteger(element, "width", 0);
		height = XMLUtil.getInteger(element, "height", 0);
	}

	public PersistentImage(LogConstructorElement element) {
		super(element);
	}

	public PersistentImage(InstanceConstructorElement element) {
		super(element);
	}

	private Transaction txn() {
		return Transaction.containsTransaction() ? Transaction.current() : null;
	}

	/** Takes over the image of the container (an empty one where it is null). */
	public void setImage(@Nullable ImageContainer source) {
		// A null container gives empty data and sizes of 0. A container with null data gives empty
		// data but keeps its width and height.
		byte[] data = source == null || source.getImageData() == null ? new byte[0] : source.getImageData().clone();
		_ln_getChangeManager(txn()).setFieldValue(this, 0, data, txn());
		_ln_getChangeManager(txn()).setFieldValue(this, 1, source == null ? 0 : source.getWidth(), txn());
		_ln_getChangeManager(txn()).setFieldValue(this, 2, source == null ? 0 : source.getHeight(), txn());
	}

	@NotNull
	public byte[] getImageData() {
		// Cloned so that a caller changing the array doesn't change the stored image.
		return ((byte[]) _ln_getChangeManager(txn()).getFieldValue(this, 0, txn())).clone();
	}

	public int getWidth() {
		// The value is stored boxed and unboxed here.
		return (Integer) _ln_getChangeManager(txn()).getFieldValue(this, 1, txn());
	}

	public int getHeight() {
		return (Integer) _ln_getChangeManager(txn()).getFieldValue(this, 2, txn());
	}

	public void fillLNXMLElement(@NotNull LNElement element) {
		element.setAttribute("data", XMLUtil.toString(getImageData()));
		element.setAttribute("width", XMLUtil.toString(getWidth()));
		element.setAttribute("height", XMLUtil.toString(getHeight()));
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELDS.length;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return imageData;
			case 1:
				return width;
			case 2:
				return height;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				imageData = (byte[]) o;
				break;
			case 1:
				width = (Integer) o;
				break;
			case 2:
				height = (Integer) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		// Indices outside 0 to 2 throw, as the switches above do.
		if (i < 0 || i >= FIELDS.length) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return FIELDS[i];
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i >= FIELDS.length) {
			throw new IllegalStateException("wrong index: " + i);
		}
		// No field of this class is swapped.
		return false;
	}
}
