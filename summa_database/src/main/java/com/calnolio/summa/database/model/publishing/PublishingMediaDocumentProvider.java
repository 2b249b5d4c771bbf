/*
 * Flattens a chapter tree into one media document for PDF output. createBook first numbers the
 * topic chapters. createBlocks then recurses through the tree, expanding text references and
 * placeholders, nesting topic chapters as ChapterBlocks and inserting tables of contents whose
 * rows reuse those numbers, so numbering has to come first. PDF settings are copied from the root
 * chapter's document with TOC, outline and layout values overridden.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.lisa.doc.MediaDocumentBookProvider;
import com.calnolio.lisa.doc.MediaDocumentSource;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.ChapterBlock;
import com.calnolio.lisa.doc.html.HyperlinkTargetContent;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TableOfContentBlock;
import com.calnolio.lisa.doc.html.TableOfContentRowBlock;
import com.calnolio.lisa.doc.html.TableOfContentTopicBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.summa.shared.SummaKeys;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

public class PublishingMediaDocumentProvider extends MediaDocumentBookProvider {
	/**
	 * Dotted number per topic chapter, such as 2.3.1, filled by numberChapters and read when TOC
	 * rows are built.
	 */
	private final Map<Chapter, String> chapterNumbers = new HashMap<Chapter, String>();

	public PublishingMediaDocumentProvider(Chapter rootChapter, UILocale locale,
			UsableCallback usableCallback) {
		super(rootChapter, locale, usableCallback);
	}

	@Override
	protected MediaDocument createBook(Chapter rootChapter, UILocale locale) {
		// Numbering path; its last element is the next number at the current depth, starting at 1.
		Deque<Integer> chapterIDs = new ArrayDeque<Integer>();
		chapterIDs.add(1);
		numberChapters(rootChapter, chapterIDs);
		final MediaDocument mediaDocument = new MediaDocument();
		for (MediaBlock block : createBlocks(rootChapter, locale)) {
			mediaDocument.addBlock(block);
		}

		MediaDocument.PDFProperties oldProperties = rootChapter.getMediaDocument().getPDFProperties();
		// The generated TOC is turned off, and outlines are created only when the root chapter is
		// a PublishingNode.
		mediaDocument.setPDFProperties(
				new MediaDocument.PDFPropertiesBuilder(oldProperties)
				.setCreateTOC(false)
				.setCreateOutlinesAndTOCAllowed(false)
				.setCreateOutlines(rootChapter instanceof PublishingNode)
				.setMaximalTOCDepth(0)
				.setZoomFactor(1.0f)
				.setAlignedJustified(true)
				.setPrintProperties(oldProperties.getPrintProperties().name())
				.create());
		return mediaDocument;
	}

	/**
	 * Joins the path with dots: [2, 3, 1] gives 2.3.1.
	 */
	private String formatChapterNumber(Deque<Integer> chapterIDs) {
		final StringBuilder sb = new StringBuilder();
		final Iterator<Integer> it = chapterIDs.iterator();
		while (it.hasNext()) {
			final Integer chapterID = it.next();
			sb.append(chapterID);
			if (it.hasNext()) {
				sb.append(".");
			}
		}
		return sb.toString();
	}

	/**
	 * Only chapter and section topics are numbered; other chapters are transparent, so their topic
	 * descendants continue the count at the same depth. With children topic A, non-topic X holding
	 * topic B, and topic C, they get 1, 2 and 3, and A's first topic child gets 1.1.
	 */
	private void numberChapters(Chapter chapter, Deque<Integer> chapterIDs) {
		for (Chapter child : chapter.getChapterChildren()) {
			if (isTopicChapter(child)) {
				final String chapterNumber = formatChapterNumber(chapterIDs);
				chapterNumbers.put(child, chapterNumber);
				chapterIDs.add(1);
				numberChapters(child, chapterIDs);
				// Drops the child's level, then increments the counter for the next sibling.
				chapterIDs.removeLast();
				chapterIDs.add(chapterIDs.removeLast() + 1);
			} else {
				numberChapters(child, chapterIDs);
			}
		}
	}

	private boolean isTopicChapter(Chapter node) {
		return node instanceof ChapterTopicNode || node instanceof SectionTopicNode;
	}

	private List<MediaBlock> createBlocks(Chapter chapter, UILocale locale) {
		final List<MediaBlock> blocks = new ArrayList<MediaBlock>();
		final MediaDocument mediaDocument = chapter.getMediaDocument();
		// Text references are expanded before placeholders, so placeholders inside inlined blocks
		// are replaced as well.
		if (chapter instanceof HierarchyElement) {
			OnlineHelpFileCreator.replaceTextReferences(mediaDocument);
			OnlineHelpFileCreator.replacePlaceHolders((HierarchyElement)chapter, mediaDocument);
		}

		for (MediaBlock block : mediaDocument.getBlockChildren()) {
			blocks.add(adjustParagraphBlock(block));
		}

		// Chapter TOCs start at level 2 and do not list the chapter itself, only topics below it.
		if (chapter instanceof ChapterTopicNode) {
			ChapterTopicNode chapterTopicNode = (ChapterTopicNode)chapter;
			if (chapterTopicNode.isCreateChapterTOCs()) {
				final TableOfContentBlock tocBlock =
						new TableOfContentBlock(UIText.DE("In diesem Kapitel"), "p_pdf_topic_toc_headline");
				tocBlock.addTopicBlock(
						new TableOfContentTopicBlock(DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Abschnitt")),
								DisplayDataFormatContextManager.toDisplayString((Data) UIText.DE("Seite"))));
				tocBlock.addAllRows(
						createTOCRows(chapter, locale, chapterTopicNode.getLevelCountType(),
								chapterTopicNode.getDepthForTOCs(), 2));
				blocks.add(tocBlock);
			}
		}

		for (Chapter child : chapter.getChapterChildren()) {
			if (getUsableCallback().isUsable(child)) {
				if (isTopicChapter(child)) {
					final TopicNode topic = (TopicNode)child;
					// The target is the topic's object ID, the same string TOC rows link to.
					final ChapterBlock chapterBlock = new ChapterBlock(child instanceof ChapterTopicNode,
							new MediaContent[] { new HyperlinkTargetContent("" + topic.getObjectID()), new TextContent(child.getName(locale)) });
					for (MediaBlock block : createBlocks(child, locale)) {
						chapterBlock.addBlock(block);
					}
					blocks.add(chapterBlock);
				} else if (child instanceof BlockTopicNode) {
					blocks.add(new ParagraphBlock("p_headline_paragraph",
							new TextContent(child.getName(locale))));
					blocks.addAll(createBlocks(child, locale));
				} else if (child instanceof TOCNode) {
					final TOCNode tocNode = (TOCNode)child;
					final TableOfContentBlock tocBlock = new TableOfContentBlock(UIText.DE("Inhaltsverzeichnis"));
					tocBlock.addAllRows(
							createTOCRows(
									chapter, locale, tocNode.getLevelCountType(),
								tocNode.getLevelCount(), 1));
					blocks.add(tocBlock);
				} else {
					blocks.addAll(createBlocks(child, locale));
				}
			}
		}
		return blocks;
	}

	/**
	 * Normal-style paragraphs are restyled to p_h_left; other blocks pass through unchanged.
	 */
	private MediaBlock adjustParagraphBlock(MediaBlock block) {
		if (block instanceof ParagraphBlock
				&& Util.equals(((ParagraphBlock)block).getParagraphStyleID(), MediaDocumentSource.ID_P_NORMAL)) {
			return new ParagraphBlock("p_h_left", block.getContentChildren());
		}
		return block;
	}

	private Iterable<TableOfContentRowBlock> createTOCRows(Chapter chapter,
			UILocale locale, SummaKeys.DPSectionParams.TOCDPSection.LevelCountType levelCountType, int maxLevel,
			int firstLevel) {
		Deque<TableOfContentRowBlock> result = new ArrayDeque<TableOfContentRowBlock>();
		// The deepest level is firstLevel + maxLevel - 1; a chapter TOC with depth 2 therefore
		// reaches level 3. Only a level-1 TOC lets the starting chapter appear as a row.
		collectTOCRows(result, locale, levelCountType, firstLevel + maxLevel - 1, chapter, firstLevel, firstLevel == 1);
		if(!result.isEmpty()) {
			result.getLast().setPageBreakAfter(true);
		}
		return result;
	}

	private void collectTOCRows(Deque<TableOfContentRowBlock> rows, UILocale locale,
			SummaKeys.DPSectionParams.TOCDPSection.LevelCountType levelCountType,
			int maxLevel, Chapter chapterNode, int level, boolean chapterIsTopic) {
		int currentLevel = level;
		// A topic adds a row at its level and pushes its children one level deeper; non-topic
		// chapters add no row and pass their level on. With limit 2, a root topic lands at 1 and
		// its topic children at 2, and nothing below them is visited, since level 3 exceeds the
		// limit.
		if (chapterIsTopic && isTopicChapter(chapterNode)) {
			final TopicNode topic = (TopicNode)chapterNode;
			rows.add(new TableOfContentRowBlock(level, chapterNumbers.get(chapterNode),
					DisplayDataFormatContextManager.toDisplayString(chapterNode.getName(locale)), "" + topic.getObjectID()));
			++currentLevel;
		}
		// The check uses the children's level, so a subtree is skipped once that level passes
		// maxLevel, unless counting is UNLIMITED.
		if (levelCountType == SummaKeys.DPSectionParams.TOCDPSection.LevelCountType.UNLIMITED
				|| currentLevel <= maxLevel) {
			for (Chapter child : chapterNode.getChapterChildren()) {
				collectTOCRows(rows, locale, levelCountType, maxLevel, child, currentLevel, true);
			}
		}
	}
}
