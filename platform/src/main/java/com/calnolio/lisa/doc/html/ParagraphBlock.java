/*
 * Keeps a paragraph's inline contents in one mutable list, along with an optional style id and
 * meta information. The list is filled through the constructors, addContent, setContents or a
 * tokenizer. Readers get a read-only view, while modifiableChildren hands the list itself to
 * modifying browsers so they can edit the paragraph in place.
 */
package com.calnolio.lisa.doc.html;

import com.calnolio.lisa.doc.editor.PhraseTokenizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A paragraph: inline contents in order, optionally with a paragraph style id.
 */
public class ParagraphBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	@Nullable
	private String paragraphStyleID;
	private final List<MediaContent> contents = new ArrayList<>();
	@Nullable
	private String metaInformation;

	public ParagraphBlock(@NotNull MediaContent... contents) {
		// Passes on a null style id, which stands for the default paragraph style.
		this(null, contents);
	}

	public ParagraphBlock(@Nullable String paragraphStyleID, @NotNull MediaContent... contents) {
		this.paragraphStyleID = paragraphStyleID;
		// The elements are copied into the paragraph's own list, so changing the array later
		// leaves the paragraph unchanged.
		this.contents.addAll(Arrays.asList(contents));
	}

	public ParagraphBlock(@Nullable String paragraphStyleID, @NotNull java.util.Collection<? extends MediaContent> contents) {
		this.paragraphStyleID = paragraphStyleID;
		this.contents.addAll(contents);
	}

	/** Meta information of the paragraph (e.g. its translation key); null for none. */
	@Nullable
	public String getMetaInformation() {
		return metaInformation;
	}

	public void setMetaInformation(@Nullable String metaInformation) {
		this.metaInformation = metaInformation;
	}

	public void addContent(@NotNull MediaContent content) {
		contents.add(content);
	}

	/** Replaces the contents (e.g. by their translation). */
	public void setContents(@NotNull java.util.Collection<? extends MediaContent> newContents) {
		contents.clear();
		contents.addAll(newContents);
	}

	/** Appends the contents the tokenizer made. */
	@NotNull
	public ParagraphBlock fill(@NotNull PhraseTokenizer tokenizer) {
		contents.addAll(tokenizer.getContents());
		return this;
	}

	@NotNull
	public List<MediaContent> getContentChildren() {
		// The view follows later changes but can't be modified itself; edits go through
		// addContent, setContents or a modifying browser.
		return Collections.unmodifiableList(contents);
	}

	public boolean isEmpty() {
		return contents.isEmpty();
	}

	@Nullable
	public String getParagraphStyleID() {
		return paragraphStyleID;
	}

	public void setParagraphStyleID(@Nullable String paragraphStyleID) {
		this.paragraphStyleID = paragraphStyleID;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (MediaContent c : contents) {
			sb.append(c);
		}
		return sb.toString();
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	List<MediaPart> modifiableChildren() {
		// The raw cast returns the live list, so a browser's edits change this paragraph directly;
		// MediaPartModifierBrowser only inserts children that are contents and not blocks, which
		// keeps the list holding contents only.
		return (List) contents;
	}
}
