/*
 * Models one revision of a spec as a node below its SpecNode root, with two persistent lists:
 * normative references to other numbered elements and informative references. Normative references
 * are registered as listened-to subjects, so a killed target drops out of the list. Informative
 * references stay stored and are filtered by whether their target is alive each time they are
 * read, copied or written to XML. XML import reads informative references at once but hands each
 * normative one to the global import finalizer. The _ln_ methods expose the two lists as
 * persistence fields after the parent's.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.numberedelement.AbstractRevisionNode;
import com.calnolio.adam.database.model.numberedelement.NormativeReference;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.numberedelement.Referenceable;
import com.calnolio.adam.database.model.rfc.PersistentInformativeReference;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableLambdaSetter;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A revision of a spec. Besides the revision data it keeps the spec's normative references (other
 * numbered elements) and informative references.
 */
public class SpecRevisionNode extends AbstractRevisionNode<SpecCategory> implements Spec, DefaultObjectGraphMember {

	/**
	 * Registered in register, so subjectKilled can take a killed target out; the setters replace
	 * the contents in place and keep the same list object.
	 */
	private PersistentList<NormativeReference> normativeReferences;
	/**
	 * Not registered for listening; a reference whose target is killed stays in the list and is
	 * only hidden by getInformativeReferences.
	 */
	private PersistentList<PersistentInformativeReference> informativeReferences;

	public SpecRevisionNode(SpecNode spec, SpecCategory category, String title) {
		super(spec, category, null, title);
		normativeReferences = new PersistentArrayList<>();
		informativeReferences = new PersistentArrayList<>();
	}

	public SpecRevisionNode(LNElement element) {
		super(element);
		normativeReferences = new PersistentArrayList<>();
		informativeReferences = new PersistentArrayList<>();
		// Each normativeReference child names its target by an oid attribute, the form
		// fillXMLElement2 writes.
		for (Object o : element.getChildren("normativeReference")) {
			// resolved once the import has read the referenced element too
			XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(new XMLImportIdentifiableLambdaSetter(this, (LNElement) o, "oid",
					(node, reference) -> ((SpecRevisionNode) node).normativeReferences.add((NormativeReference) reference)));
		}
		for (Object o : element.getChildren("informativeReference")) {
			// Unlike normative references, these carry their own data and are built directly from
			// the child element.
			informativeReferences.add(new PersistentInformativeReference((LNElement) o));
		}
	}

	@Override
	public NodeID getNodeID() {
		return NodeIDs.SPEC_REVISION_NODE;
	}

	@Override
	protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
		return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.feature.SpecRevisionNodeDPSection"});
	}

	@Override
	public SpecNode getNumberedElementRoot() {
		return (SpecNode) super.getNumberedElementRoot();
	}

	@Override
	public FeatureNode getFeatureNode() {
		return getNumberedElementRoot().getFeatureNode();
	}

	/** A spec revision counts as valid while it is in force (state VALID_FROM). */
	@Override
	public boolean isValid() {
		return getState() == RFCState.VALID_FROM;
	}

	@NotNull
	@Override
	public UIText getDisplayTextOfType() {
		return NumberedElementType.SPEC_REVISION.getDisplayText();
	}

	/** The section's Typ, which also names the states its Status offers. */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> data = super.getPanelData();
		data.put("key_type", NumberedElementType.SPEC_REVISION.getDisplayText());
		return data;
	}

	@Override
	public MediaDocument getMediaDocumentForPrint() throws NavigationException {
		// Passes a null language tag when the revision has no language set.
		return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage() != null ? getLanguage().getLanguageTag() : null);
	}

	@Override
	public List<NormativeReference> getNormativeReferences() {
		// Returns a copy, so a caller changing the list alters neither the persistent list nor
		// skips fireListenerModified.
		return new ArrayList<>(normativeReferences);
	}

	/** The informative references whose target still exists. */
	@Override
	public Stream<PersistentInformativeReference> getInformativeReferences() {
		return informativeReferences.stream().filter(Referenceable::targetNotKilled);
	}

	public void setNormativeReferences(List<NormativeReference> references) {
		normativeReferences.clear();
		normativeReferences.addAll(references);
		// Fired after the contents are replaced so listeners of this node see the new references.
		fireListenerModified();
	}

	public void setInformativeReferences(List<PersistentInformativeReference> references) {
		informativeReferences.clear();
		informativeReferences.addAll(references);
		fireListenerModified();
	}

	@Override
	public void register(ListenerRegistrationHelper helper) {
		super.register(helper);
		// Only the normative references are registered, which is what makes their deaths reach
		// subjectKilled.
		helper.registerAll(normativeReferences);
	}

	/** A killed element is no longer referenced. */
	@Override
	public void subjectKilled(PersistentListenerSubject subject) {
		super.subjectKilled(subject);
		// List.remove changes nothing when the subject is not among the normative references, e.g.
		// when the kill came from a subject the parent registered.
		normativeReferences.remove(subject);
	}

	@Override
	protected SpecCategory getCategoryFromXML(LNElement xml, String key) {
		String name = XMLUtil.getString(xml, key, null);
		// A missing key gives null; a name that is not a SpecCategory constant makes valueOf throw
		// IllegalArgumentException.
		return name == null ? null : SpecCategory.valueOf(name);
	}

	@Override
	protected void doFillIndexable(List<LNField> fields) {
		NumberedElementUtil.doFillIndexable(this, fields);
	}

	@Override
	protected HierarchyElement newInstance(@NotNull CopyContext context) {
		// Creates the copy under the same spec root with this revision's category and title;
		// configureNode then adds the references.
		return new SpecRevisionNode(getNumberedElementRoot(), getCategory(), getTitle());
	}

	@Override
	protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
		super.configureNode(context, node);
		SpecRevisionNode copy = (SpecRevisionNode) node;
		// The copy points at the same normative targets, while each informative reference with a
		// live target is duplicated through creatCopy; ones with killed targets are not carried
		// over.
		copy.normativeReferences.addAll(normativeReferences);
		getInformativeReferences().map(PersistentInformativeReference::creatCopy).forEach(copy.informativeReferences::add);
		// Fired on the copy because its lists were filled directly instead of through the setters
		// that fire it.
		copy.fireListenerModified();
	}

	@Override
	protected void fillXMLElement2(@NotNull LNElement xml) {
		super.fillXMLElement2(xml);
		// Only the target's oid is written, which is what the XML constructor resolves again.
		for (NormativeReference reference : normativeReferences) {
			LNElement child = new LNElement("normativeReference");
			child.setAttribute("oid", XMLUtil.toString(reference.getObjectID()));
			xml.addChild(child);
		}
		// Goes through getInformativeReferences, so references whose target is killed are left out
		// of the export.
		getInformativeReferences().forEach(ref -> xml.addChild(ref.getXMLElement("informativeReference")));
	}

	public SpecRevisionNode(LogConstructorElement element) {
		super(element);
	}

	public SpecRevisionNode(InstanceConstructorElement element) {
		super(element);
	}

	// *** ln: 2 fields after the 28 of AbstractRevisionNode
	@Override
	public Object _ln_getFieldValue(int index) {
		if (index < 28) {
			return super._ln_getFieldValue(index);
		}
		// Lower indexes were handed to the parent above; e.g. index 29 gives 29 - 28 = 1, the
		// informative references.
		switch (index - 28) {
			case 0:
				return normativeReferences;
			case 1:
				return informativeReferences;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int index, Object value) {
		if (index < 28) {
			super._ln_setFieldValue(index, value);
			return;
		}
		switch (index - 28) {
			case 0:
				normativeReferences = (PersistentList<NormativeReference>) value;
				break;
			case 1:
				informativeReferences = (PersistentList<PersistentInformativeReference>) value;
				break;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// The 28 inherited fields plus the two lists, so valid indexes run from 0 to 29.
		return 30;
	}

	@Override
	public String _ln_getFieldName(int index) {
		if (index < 28) {
			return super._ln_getFieldName(index);
		}
		switch (index - 28) {
			case 0:
				return "normativeReferences";
			case 1:
				return "informativeReferences";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		if (index < 28) {
			return super._ln_isSwappedField(index);
		}
		// Neither own field is swapped; an index past 29 is rejected as in the other field
		// accessors.
		if (index - 28 > 1) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}
}
