/*
 * Models a spec that belongs to a feature as a numbered tree node whose content lives in
 * SpecRevisionNode children, and the current revision answers validity and reference queries. The
 * node keeps two persistent fields, the owning feature and a per-feature spec number, which its
 * own code reads and writes through the transaction's change manager at slots 13 and 14, after the
 * superclass slots. When the node is created or moved, updateFeature looks up the enclosing
 * feature, takes a fresh number from it and tells it that its specs changed. The feature and
 * number also feed the element URI, filter values and XML export.
 */
package com.calnolio.adam.database.model.feature;

import com.calnolio.adam.database.model.numberedelement.AbstractNumberedElementRootNode;
import com.calnolio.adam.database.model.numberedelement.NormativeReference;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.PersistentInformativeReference;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.FilterVariable;
import com.calnolio.adam.shared.feature.SpecCategory;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableLambdaSetter;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoer;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A spec assigned to a feature.
 */
public class SpecNode extends AbstractNumberedElementRootNode<SpecCategory> implements Spec, KillingVetoer, FeatureDependentElement, DefaultObjectGraphMember {

    /**
     * Element type name passed to the superclass constructor for newly created specs.
     */
    private static String typeName = "spec";

    /**
     * Backing storage for persistent slot 13, the owning feature; the class's own code reaches it
     * through getOwnFieldValue rather than directly.
     */
    private FeatureNode feature;
    /**
     * Backing storage for slot 14, the spec's number within its feature, taken from
     * FeatureNode.nextSpecNumber.
     */
    private int specNumber;

    /**
     * Local field indices; getOwnFieldValue and setOwnFieldValue add 13, so featureIndex maps to
     * slot 13 and specNumberIndex to slot 14.
     */
    private static int featureIndex = 0;
    private static int specNumberIndex = 1;
    private static int spareIndex = 2;

    /**
     * The feature is resolved from the parent before the first revision is added. initialize=true
     * lets updateFeature run even though no feature is set yet.
     */
    public SpecNode(HierarchyElement parent, SpecCategory category, String title) {
        super(typeName);
        updateFeature(parent, true);
        addChild(new SpecRevisionNode(this, category, title));
    }

    /**
     * Rebuilds a spec from XML; the spec number is read at once, while the feature link is set
     * later through an import finalizer.
     */
    public SpecNode(LNElement LNXMLElement) {
        super(LNXMLElement);
        initByXML(LNXMLElement);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.SPEC_NODE;
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Map<String, Object> result = super.getPanelData();
        result.put("key_type", NumberedElementType.SPEC.getDisplayText());
        return result;
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        super.setPanelData(data);
        getFeatureNode().specsChanged();
    }

    @Override
    public FeatureNode getFeatureNode() {
        Transaction txn = Transaction.current();
        return (FeatureNode)getOwnFieldValue(featureIndex, txn);
    }

    @Override
    public boolean isValid() {
        return getCurrentRevision().isValid();
    }

    @Override
    public SpecRevisionNode getCurrentRevision() {
        return (SpecRevisionNode) super.getCurrentRevision();
    }

    @NotNull
    @Override
    public UIText getDisplayTextOfType() {
        return NumberedElementType.SPEC.getDisplayText();
    }

    @Override
    public String getElementURI() {
        Transaction txn = Transaction.current();
        // Returns null while no feature is assigned; otherwise joins feature number and spec
        // number, e.g. feature 7 and spec 3 give ln:spec/feature-7-3.
        if (getFeatureNode() == null) {
            return null;
        }
        return "ln:spec/feature-" + getFeatureNode().getFeatureNumber() + "-" + (Integer)getOwnFieldValue(specNumberIndex, txn);
    }

    @Override
    public List<NormativeReference> getNormativeReferences() {
        return getCurrentRevision().getNormativeReferences();
    }

    @Override
    public Stream<PersistentInformativeReference> getInformativeReferences() {
        return getCurrentRevision().getInformativeReferences();
    }

    /**
     * Assigns the feature that encloses parent. Without initialize, a spec that has no feature is
     * left alone, so only construction can give a spec its first feature. If no feature encloses
     * the parent, the old link stays. If the found feature differs from the current one, the spec
     * takes a new number from it and that feature is told its specs changed. Moving within the
     * same feature keeps the number.
     */
    @Override
    public void updateFeature(HierarchyElement parent, boolean initialize) {
        Transaction txn = Transaction.current();
        if (!initialize && (FeatureNode)getOwnFieldValue(featureIndex, txn)==null) {
            return;
        }
        FeatureNode parentFeature = FeatureDependentElement.findParentFeature(parent);
        if (   parentFeature!=null
            && (FeatureNode)getOwnFieldValue(featureIndex, txn)!=parentFeature) {
            setOwnFieldValue(parentFeature, featureIndex, txn);
            setOwnFieldValue(parentFeature.nextSpecNumber(), specNumberIndex, txn);
            ((FeatureNode)getOwnFieldValue(featureIndex, txn)).specsChanged();
        }
    }

    @Override
    public Object getFilterValue(FilterVariable var) {
        Transaction txn = Transaction.current();
        // FEATURE_RELEASE and FEATURE answer from the assigned feature, or null without one; every
        // other variable goes to the superclass.
        switch (var) {
            case FEATURE_RELEASE:
                return (FeatureNode)getOwnFieldValue(featureIndex, txn)==null ?
                        null :
                        ((FeatureNode)getOwnFieldValue(featureIndex, txn)).getReleaseName();
            case FEATURE:
                return (FeatureNode)getOwnFieldValue(featureIndex, txn)==null ?
                        null :
                        ((FeatureNode)getOwnFieldValue(featureIndex, txn)).getNameAsString();
            default:
                return super.getFilterValue(var);
        }
    }

    @Override
    protected void addToIndex() {
        // Besides the superclass indexes, the spec is registered in the spec class index;
        // removeFromIndex removes it from both.
        super.addToIndex();
        SummaIndexManager.current().getSpecClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getSpecClassIndex().remove(this);
    }

    @Override
    protected void setParent(@Nullable HierarchyElement parent) {
        Transaction txn = Transaction.current();
        // The old feature is read before super.setParent and updateFeature can replace it, so it
        // can be notified afterwards. A newly assigned feature is notified inside updateFeature.
        FeatureNode oldFeatureNode = (FeatureNode)getOwnFieldValue(featureIndex, txn);
        super.setParent(parent);
        updateFeature(parent, false);

        if (oldFeatureNode != null) {
            oldFeatureNode.specsChanged();
        }
    }

    @NotNull
    @Override
    public Data getFacetType() {
        // Facet type label, given as German UI text.
        return (Data) UIText.DE("Spec");
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        // Names the client section class that displays this node.
        return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.feature.SpecNodeDPSection"});
    }

    @Override
    protected HierarchyElement newInstance(CopyContext context) {
        // A copy is a fresh spec under the new parent with the same category and title, so the
        // constructor gives it its own feature link, a new spec number and a new first revision.
        return new SpecNode(context.getNewParent(), getCategory(), getTitle());
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // Only revisions, feature folders, text documents and files may be added below a spec.
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.SPEC_REVISION_NODE,
                NodeIDs.FEATURE_FOLDER_NODE,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        });
    }

    /**
     * Nothing extra is configured on a cloned spec.
     */
    protected void configureNode(@NotNull CopyContext context, @NotNull Node clonedNode) {
    }

    @Override
    protected void fillXMLElement2(LNElement LNXMLElement) {
        Transaction txn = Transaction.current();
        // Writes the spec number always and the feature's object ID only when a feature is
        // assigned; initByXML reads both attributes back.
        super.fillXMLElement2(LNXMLElement);
        LNXMLElement.setAttribute("specNumber", XMLUtil.toString(((Integer)getOwnFieldValue(specNumberIndex, txn)).intValue()));
        if (getFeatureNode() != null) {
            LNXMLElement.setAttribute("featureOID", XMLUtil.toString(getFeatureNode().getObjectID()));
        }
    }

    @Override
    protected void doFillIndexable(List<LNField> objectFields) {
        // Indexed fields are filled by the shared numbered-element helper.
        NumberedElementUtil.doFillIndexable(this, objectFields);
    }


    @Override
    protected TreeDataNode doCreateTreeDataNode() {
        TreeDataNode treeDataNode = super.doCreateTreeDataNode();
        // The category is attached to the tree node under the key rfcCategory.
        treeDataNode.setUserObject("rfcCategory", getCategory());
        return treeDataNode;
    }

    /**
     * The number is set directly when present. For the feature, a setter is registered with the
     * global import finalizer under the featureOID attribute, and its lambda stores the element it
     * is handed as this spec's feature, in the transaction current when the lambda runs.
     */
    private void initByXML(LNElement LNXMLElement) {
        Transaction txn = Transaction.current();
        if (XMLUtil.containsAttribute(LNXMLElement, "specNumber")) {
            setOwnFieldValue(XMLUtil.getInteger(LNXMLElement, "specNumber"), specNumberIndex, txn);
        }
        if (XMLUtil.containsAttribute(LNXMLElement, "featureOID")) {
            XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(
                    new XMLImportIdentifiableLambdaSetter(
                            this, LNXMLElement,
                            "featureOID",
                            (self, element2) -> {
                                Transaction txn2 = Transaction.current();
                                self.setOwnFieldValue((FeatureNode)element2, featureIndex, txn2);
                            }
                    )
            );
        }
    }

    // Fields of the superclasses occupy the indices 0 to 12
    @Override
    public Object _ln_getFieldValue(int index) {
        // Slots 0 to 12 belong to the superclasses; 13 is the feature and 14 the spec number, e.g.
        // index 14 becomes case 1. Any other index throws.
        if (index < 13) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 13) {
            case 0:
                return feature;
            case 1:
                return specNumber;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Same slot layout as _ln_getFieldValue; the spec number is unboxed from an Integer.
        if (index < 13) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 13) {
            case 0:
                feature = (FeatureNode) value;
                return;
            case 1:
                specNumber = (Integer) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 13 superclass slots plus feature and specNumber.
        return 15;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 13) {
            return super._ln_getFieldName(index);
        }
        switch (index - 13) {
            case 0:
                return "feature";
            case 1:
                return "specNumber";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // Neither own field is swapped.
        if (index < 13) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 13) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getOwnFieldValue(int index, Transaction txn) {
        // Shifts a local index past the 13 superclass slots and reads it through the transaction's
        // change manager.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 13, txn);
    }

    private void setOwnFieldValue(Object value, int index, Transaction txn) {
        // Writes through the change manager with the same 13-slot shift as getOwnFieldValue.
        _ln_getChangeManager(txn).setFieldValue(this, index + 13, value, txn);
    }

    private Object readSwapFieldValue(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Constructors for the persistence layer; they hand the element to the superclass and set no
     * fields here.
     */
    public SpecNode(LogConstructorElement el) {
        super(el);
    }
    public SpecNode(InstanceConstructorElement el) {
        super(el);
    }

}
