package com.calnolio.lisa.doc.htmlmail;

import java.util.List;
import java.util.function.Function;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * A media document prepared for an HTML mail: its top-level blocks, each written as HTML text.
 */
public class MediaDocumentMailPart {

	private final List<MediaBlock> blocks;
	private final Function<String, RByteTunnel> fileReader;

	/**
	 * @param fileReader reads the model files the document refers to, by their name
	 */
	public MediaDocumentMailPart(@NotNull MediaDocument document, @NotNull Function<String, RByteTunnel> fileReader) {
		this.blocks = document.getBlockChildren();
		this.fileReader = fileReader;
	}

	public int getChildCount() {
		return blocks.size();
	}

	@NotNull
	public BlockPart getChild(int index) {
		return new BlockPart(blocks.get(index));
	}

	/** Reads a model file the document refers to. */
	@NotNull
	public RByteTunnel readFile(@NotNull String modelFileName) {
		return fileReader.apply(modelFileName);
	}

	/** One top-level block of the document. */
	public static final class BlockPart {

		private final MediaBlock block;

		BlockPart(@NotNull MediaBlock block) {
			this.block = block;
		}

		@NotNull
		public MediaBlock getBlock() {
			return block;
		}

		/** Appends the block as HTML. */
		public void fillWithHtmlFormattedText(@NotNull StringBuffer buffer) {
			buffer.append(MediaDocumentHTML.blockToHTML(block));
		}
	}
}
