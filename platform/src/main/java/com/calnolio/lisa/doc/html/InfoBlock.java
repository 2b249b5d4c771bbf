package com.calnolio.lisa.doc.html;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jvm.ui_svg.resources.ResourceSwingIcon24;
import ln.base_data.other.Symbol;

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

	/** The 24 pixel icon the box of the given type is shown with. */
	@NotNull
	public static ResourceSwingIcon24 getIcon24(byte type) {
		switch (type) {
			case 2:
				return new ResourceSwingIcon24(Symbol.HELP_16);
			case 3:
				return new ResourceSwingIcon24(Symbol.WARNING_16);
			case 4:
				return new ResourceSwingIcon24(Symbol.HELPTOPIC_16);
			case 5:
				return new ResourceSwingIcon24(Symbol.QUESTION_ANSWER_16);
			default:
				return new ResourceSwingIcon24(Symbol.INFORMATION_16);
		}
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
