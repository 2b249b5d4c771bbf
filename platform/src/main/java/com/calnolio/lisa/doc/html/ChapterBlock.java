package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A chapter of a media document: a headline followed by the chapter's blocks (which may be chapters again).
 */
public class ChapterBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final String headline;
	private final List<MediaBlock> blocks = new ArrayList<>();

	private final boolean mainChapter;
	private final List<MediaContent> headlineContents = new ArrayList<>();

	public ChapterBlock(@Nullable String headline) {
		this.headline = headline == null ? "" : headline;
		this.mainChapter = true;
	}

	/**
	 * A chapter (mainChapter) or a section below one, whose headline is made of the contents (e.g. a
	 * hyperlink target and the title).
	 */
	public ChapterBlock(boolean mainChapter, @NotNull MediaContent[] headlineContents) {
		StringBuilder text = new StringBuilder();
		for (MediaContent content : headlineContents) {
			this.headlineContents.add(content);
			text.append(content);
		}
		this.headline = text.toString();
		this.mainChapter = mainChapter;
	}

	public boolean isMainChapter() {
		return mainChapter;
	}

	/** The contents the headline is made of; empty where it was given as text. */
	@NotNull
	public List<MediaContent> getHeadlineContents() {
		return Collections.unmodifiableList(headlineContents);
	}

	/** The headline as shown in the current display locale. */
	public ChapterBlock(@NotNull Data headline) {
		this(DisplayDataFormatContextManager.toDisplayString(headline));
	}

	@NotNull
	public String getHeadline() {
		return headline;
	}

	public void addBlock(@NotNull MediaBlock block) {
		blocks.add(block);
	}

	@NotNull
	public List<MediaBlock> getBlockChildren() {
		return Collections.unmodifiableList(blocks);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	List<MediaPart> modifiableChildren() {
		return (List) blocks;
	}
}
