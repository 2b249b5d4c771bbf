/*
 * Models one language's translation of an RFC revision as a tree node. The revision owns the
 * shared RFC data: target group, normative references and informative references are all read from
 * the owning revision on each call, so this node keeps no copy of them. It adds a translation type
 * text and the RFC category to the panel data. It shows the target group among the involved users
 * and prints in its own language. Besides the superclass indexing, it enters itself into the RFC
 * class index on add and leaves it on remove. Under it you can add revision chapters, RFC folders,
 * text documents and files.
 */
package com.calnolio.adam.database.model.rfc;

import com.calnolio.adam.database.model.numberedelement.AbstractTranslationNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * {@link RFCRevisionTranslationNode} is a {@link AbstractTranslationNode} that belongs to a {@link RFCRevisionNode}
 * for a specific language.
 */
public class RFCRevisionTranslationNode extends AbstractTranslationNode
		implements RFC, PersistentPropertyChangeListener, DefaultObjectGraphMember {
	private static int marker = 0;

	/**
	 * Binds the translation to a revision and a language, and newInstance uses this constructor to
	 * copy a node.
	 */
	public RFCRevisionTranslationNode(RFCRevisionNode owner, RFCLanguageSimpleCategoryMember lang, String title) {
		super(owner, lang, title);
	}

	public RFCRevisionTranslationNode(LNElement element) {
		super(element);
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.RFC_REVISION_TRANSLATION_NODE;
	}

	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection"});
	}

	/**
	 * Writes two entries into the map returned by the superclass, so that map must be mutable.
	 */
	@Override
	public @NotNull Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("key_type",NumberedElementType.TRANSLATION.getDisplayText());
		panelData.put("rfcCategoryCategory",SimpleCategories.RFC_CATEGORY);
		return panelData;
	}

	@Override
	public UIText getDisplayTextOfType() {
		return NumberedElementType.TRANSLATION.getDisplayText();
	}

	/**
	 * Read live from the owning revision, so changes to the revision show up here without updating
	 * this node.
	 */
	@Override
	public List<String> getTargetGroup() {
		return getOwningRevision().getTargetGroup();
	}

	@Override
	public List<RFC> getNormativeReferences() {
		return getOwningRevision().getNormativeReferences();
	}

	@Override
	public Stream<PersistentInformativeReference> getInformativeReferences() {
		return getOwningRevision().getInformativeReferences();
	}

	/**
	 * Adds the target group to the superclass users, and the Set drops any name already present.
	 * This relies on the superclass returning a mutable set.
	 */
	@Override
	public Set<String> getInvolvedUsers() {
		Set<String> involvedUsers = super.getInvolvedUsers();
		involvedUsers.addAll(getTargetGroup());
		return involvedUsers;
	}

	/**
	 * Passes this translation's own language tag, so each translation of a revision prints in its
	 * language.
	 */
	@Override
	public MediaDocument getMediaDocumentForPrint() throws NavigationException {
		return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
	}

	/**
	 * Reports the facet as the German-tagged UI text "RFC", cast to Data.
	 */
	@Override
	public @NotNull Data getFacetType() {
		return (Data) UIText.DE("RFC");
	}

	protected AddableChildrenConfig getAddableChildrenConfig() {
		return AddableChildrenConfig.of(NodeIDs.REVISION_CHAPTER, NodeIDs.RFC_NODE_FOLDER,
				com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE);
	}

	/**
	 * The copy keeps the source's owning revision, language and title and is built through the
	 * first constructor.
	 */
	@Override
	protected RFCRevisionTranslationNode newInstance(CopyContext context) {
		return new RFCRevisionTranslationNode(getOwningRevision(), getLanguage(), getTitle());
	}

	@Override
	protected void doFillIndexable(List<LNField> indexableFields) {
		NumberedElementUtil.doFillIndexable(this, indexableFields);
	}

	/**
	 * Narrows the superclass owner to RFCRevisionNode, and the cast throws ClassCastException if
	 * the owner is of any other type.
	 */
	@Override
	public RFCRevisionNode getOwningRevision() {
		return (RFCRevisionNode) super.getOwningRevision();
	}

	protected String getAdditionalUserActionListControllerJavaClassName() {
		return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
	}

	/**
	 * Runs the superclass indexing first, then registers in the RFC class index, and
	 * removeFromIndex undoes both in the same order.
	 */
	@Override
	protected void addToIndex() {
		super.addToIndex();
		SummaIndexManager.current().getRfcClassIndex().getOrAdd(this);
	}

	@Override
	protected void removeFromIndex() {
		super.removeFromIndex();
		SummaIndexManager.current().getRfcClassIndex().remove(this);
	}

	/**
	 * Constructors taking LogConstructorElement and InstanceConstructorElement pass the element
	 * straight to the superclass.
	 */
	public RFCRevisionTranslationNode(LogConstructorElement element) {
		super(element);
	}

	public RFCRevisionTranslationNode(InstanceConstructorElement element) {
		super(element);
	}
}
