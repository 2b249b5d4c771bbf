package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A framed box of blocks that stands out from the text. The type says what kind of box it is,
 * e.g. 1 information, 2 hint, 3 warning; 4 and 5 are special boxes of help topics.
 */
public class InfoBlock extends MediaBlock {

	private static final long serialVersionUID = 1L;

	private final byte type;
	private final List<MediaBlock> blocks = new ArrayList<>();

	public InfoBlock(byte type) {
		this.type = type;
	}

	public byte getType() {
		return type;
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
