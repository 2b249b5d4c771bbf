/*
 * Pairs a program file's header with the name the file is stored under in the model's file store,
 * and moves that pair to and from XML. getLNXMLElement writes the name as the programFileName
 * attribute and the header as an IDEFileHeader child, and fromXMLElement reads that same shape
 * back. Both fields are required to be non-null, and equality and the hash are built from the two
 * together.
 */
package com.calnolio.sarah.database.apps;

import java.io.Serializable;
import java.util.Objects;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * What is known about a blueprint's program file: its header and the name it is stored under in
 * the model's file store. Immutable.
 */
public final class BlueprintMetaInformation implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PersistentIDEFileHeader persistentIDEHeader;
	private final String programFileName;

	/**
	 * Both arguments are checked here, so a null header or file name fails with a
	 * NullPointerException when the object is built, not later in equals or hashCode.
	 */
	public BlueprintMetaInformation(@NotNull PersistentIDEFileHeader persistentIDEHeader, @NotNull String programFileName) {
		this.persistentIDEHeader = Objects.requireNonNull(persistentIDEHeader);
		this.programFileName = Objects.requireNonNull(programFileName);
	}

	/** Reads the element written by {@link #getLNXMLElement(String)}. */
	@NotNull
	public static BlueprintMetaInformation fromXMLElement(@NotNull LNElement element) {
		LNElement header = element.getChild("IDEFileHeader");
		// No instance can be built without the header child, so a missing header is reported as an
		// IllegalArgumentException before anything else is read.
		if (header == null) {
			throw new IllegalArgumentException("blueprint meta information without IDEFileHeader");
		}
		return new BlueprintMetaInformation(PersistentIDEFileHeader.fromXMLElement(header), element.getAttribute("programFileName"));
	}

	@NotNull
	public LNElement getLNXMLElement(@NotNull String tagName) {
		LNElement element = new LNElement(tagName);
		element.setAttribute("programFileName", programFileName);
		element.addChild(persistentIDEHeader.getLNXMLElement("IDEFileHeader"));
		return element;
	}

	@NotNull
	public PersistentIDEFileHeader getPersistentIDEHeader() {
		return persistentIDEHeader;
	}

	/** The model file holding the program. */
	@NotNull
	public String getProgramFileName() {
		return programFileName;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof test also rejects null, so equals(null) is false; two instances are equal
		// only when both the header and the file name are equal.
		return o instanceof BlueprintMetaInformation && ((BlueprintMetaInformation) o).persistentIDEHeader.equals(persistentIDEHeader)
				&& ((BlueprintMetaInformation) o).programFileName.equals(programFileName);
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal instances always hash alike.
		return Objects.hash(persistentIDEHeader, programFileName);
	}
}
