/*
 * Converts a media document to bytes with Java object serialization and back again. The reading
 * side turns every stream or class failure, and any object of another type, into an
 * IllegalArgumentException.
 */
package com.calnolio.lisa.doc.html;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a media document into bytes (to store or send it) and back.
 */
public final class MediaPartExternalizer {

	private MediaPartExternalizer() {
	}

	@NotNull
	public static byte[] toByteArray(@NotNull MediaDocument document) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(document);
		} catch (IOException e) {
			// Write failures become unchecked, so callers need no throws clause; with an in-memory
			// target they come from the parts themselves, such as a field that can't be
			// serialized.
			throw new UncheckedIOException(e);
		}
		// This runs after the try block has closed the object stream, which flushes its buffered
		// data; reading the bytes inside the try could return them cut short.
		return bytes.toByteArray();
	}

	/**
	 * @throws IllegalArgumentException if the bytes hold no media document
	 */
	@NotNull
	public static MediaDocument fromByteArray(@NotNull byte[] bytes) {
		// An empty array already fails here, because the constructor reads the stream header; the
		// catch below reports it as an IllegalArgumentException.
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			Object value = in.readObject();
			if (!(value instanceof MediaDocument)) {
				throw new IllegalArgumentException("no media document: " + value);
			}
			return (MediaDocument) value;
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalArgumentException("no media document", e);
		}
	}
}
