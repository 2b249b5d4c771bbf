/*
 * Holds the blocks of one list bullet in order; a Data text given to the constructor becomes a
 * single paragraph.
 */
package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * One bullet of a list, holding blocks; text given directly becomes one paragraph.
 */
public class ListBulletBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final List<MediaBlock> blocks = new ArrayList<>();

	public ListBulletBlock(@NotNull MediaBlock... blocks) {
		this.blocks.addAll(Arrays.asList(blocks));
	}

	public ListBulletBlock(@NotNull Data text) {
		this(new ParagraphBlock(new TextContent(text)));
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
		// The raw cast hands out the block list itself as parts, so replaceContent changes this
		// bullet's blocks in place.
		return (List) blocks;
	}
}
