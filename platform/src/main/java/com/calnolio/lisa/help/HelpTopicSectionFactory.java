/*
 * Builds an explorer and detail section for a single help topic. The explorer model has a hidden
 * root whose only child is a TopicNode wrapping the topic. The detail panel controller offers
 * HelpTopicDPSection for that node alone. The explorer's current node is set to it before the
 * section is returned. TopicNode supplies the document: the topic's own when it provides a
 * non-null one, otherwise one built from its text line by line.
 */
package com.calnolio.lisa.help;

import java.util.Collections;
import java.util.List;

import javax.swing.tree.TreePath;

import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.SectionGeneratorConfig;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelController;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.locale.DefaultExplorerDetailSectionNameSupport;
import com.calnolio.lisa.ui.UIContext;

import ln.base_data.Data;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;

/**
 * Builds a section showing one help topic: the explorer lists the topic, the detail panel shows
 * its document ({@link HelpTopicDPSection}).
 */
final class HelpTopicSectionFactory {

	private HelpTopicSectionFactory() {
	}

	@NotNull
	static DefaultExplorerDetailSection create(XWindow parentWindow, @NotNull UIContext uiContext, @NotNull HelpTopic<?> topic) {
		// The section is configured from the parent window and from the UI context's container and
		// view config.
		SectionGeneratorConfig config = new SectionGeneratorConfig(parentWindow, uiContext.getUiContainer(), uiContext.getAppFrameViewConfig());
		// The section is named by the topic's title; its key is the fixed "helpTopic" for every
		// topic.
		DefaultExplorerDetailSection section = new DefaultExplorerDetailSection(config, true, false, new DefaultExplorerDetailSectionNameSupport() {
			@NotNull
			@Override
			public Data getSectionName() {
				return Text.valueOf(topic.getTitle());
			}

			@NotNull
			@Override
			public String getSectionKey() {
				return "helpTopic";
			}
		});
		TopicNode node = new TopicNode(topic);
		TopicViewModel viewModel = new TopicViewModel(node, section.getExplorerContext());
		section.setExplorerViewModel(viewModel);
		section.setDetailPanelController(new DetailPanelController() {
			@Override
			public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object) {
				// Other objects, such as the hidden root, get no detail sections.
				return object instanceof TopicNode ? Collections.singletonList(HelpTopicDPSection.class) : Collections.emptyList();
			}

			@Override
			public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged) {
				// the section reads the shown node itself
			}
		});
		// The path runs from the hidden root to the topic node, its only child.
		section.getExplorer().setCurrentExplorerNode(new TreePath(new Object[] { viewModel.getRoot(), node }), 0);
		return section;
	}

	/** The topic as the node the explorer shows; its document is the topic's, or its text. */
	private static final class TopicNode implements MediaDocumentProvider {

		private final HelpTopic<?> topic;

		TopicNode(HelpTopic<?> topic) {
			this.topic = topic;
		}

		@Override
		public MediaDocument getMediaDocument() {
			// A topic that provides its own document is shown as is; a null document falls back to
			// the text.
			if (topic instanceof MediaDocumentProvider) {
				MediaDocument document = ((MediaDocumentProvider) topic).getMediaDocument();
				if (document != null) {
					return document;
				}
			}
			MediaDocument document = new MediaDocument();
			// Splits on \n or \r\n, one paragraph per line, so "a\r\nb" gives paragraphs "a" and
			// "b". String.split drops trailing empty lines ("a\n\n" gives one paragraph), while an
			// empty text gives one empty paragraph.
			for (String line : topic.getText().split("\\r?\\n")) {
				document.addBlock(new ParagraphBlock(new TextContent(line)));
			}
			return document;
		}

		@Override
		public String toString() {
			// The title also labels the node wherever it is shown as a string.
			return topic.getTitle();
		}
	}

	/** A root (not shown) with the topic as its only child. */
	private static final class TopicViewModel extends AbstractExplorerViewModel {

		private final TopicNode node;

		TopicViewModel(TopicNode node, ExplorerContext context) {
			// A new Object serves as the root; the methods below compare it by identity, so no
			// other object can match it.
			super(new Object(), context);
			this.node = node;
		}

		@Override
		public Object getChild(Object parent, int index) {
			// Only index 0 under the root exists; any other parent or index throws.
			if (parent == getRoot() && index == 0) {
				return node;
			}
			throw new IndexOutOfBoundsException("no child " + index + " of " + parent);
		}

		@Override
		public int getChildCount(Object parent) {
			// The topic node is a leaf, and the root always has exactly one child.
			return parent == getRoot() ? 1 : 0;
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return parent == getRoot() && child == node ? 0 : -1;
		}

		@Override
		public Object getParent(Object child) {
			// The root and any unknown object have no parent.
			return child == node ? getRoot() : null;
		}

		@Override
		public Object getDataItem(Object treeNode, int column) {
			// The topic node shows its title in every column; any other node shows Text.NIL.
			return treeNode == node ? Text.valueOf(node.topic.getTitle()) : Text.NIL;
		}

		@Override
		protected boolean setDataItem(Object treeNode, int column, Object value) {
			// the topic is shown, not edited
			return false;
		}
	}
}
