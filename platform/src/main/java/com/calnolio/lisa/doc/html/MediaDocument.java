package com.calnolio.lisa.doc.html;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A formatted document: blocks (paragraphs, lists, tables) in order.
 */
public class MediaDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<MediaBlock> blocks = new ArrayList<>();

	public void addBlock(@NotNull MediaBlock block) {
		blocks.add(block);
	}

	@NotNull
	public List<MediaBlock> getBlockChildren() {
		return Collections.unmodifiableList(blocks);
	}

	public boolean isEmpty() {
		return blocks.isEmpty();
	}
}
