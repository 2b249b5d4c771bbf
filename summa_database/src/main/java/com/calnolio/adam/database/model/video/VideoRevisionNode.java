/*
 * Models one revision of a video entry as a persistent tree node that adds a target group list, an
 * optional release category member and a duration to the inherited revision data. The target group
 * is a persistent list held in a Java field. Release and duration are read and written through the
 * transaction's change manager at field slot 28 plus a local index, and the _ln_ methods map those
 * slots to the Java fields. New revisions either get a language-specific text template (revision
 * 0) or take the target group of the root's current revision. XML import and export, panel data,
 * copying, vetos and the video class index all work on these three fields.
 */
package com.calnolio.adam.database.model.video;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.numberedelement.AbstractRevisionNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElement;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.RFCCategorySimpleCategoryMember;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.numberedelement.NumberedElementType;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.period.Time;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class VideoRevisionNode extends AbstractRevisionNode<RFCCategorySimpleCategoryMember> implements Video,
        DefaultObjectGraphMember {

    /**
     * Template IDs passed to NumberedElement.expandTextTemplate by initContent, chosen by the
     * revision's language tag.
     */
    private static long TEXT_TEMPLATE_DEFAULT = 146475854;
    private static long TEXT_TEMPLATE_EN = 146475855;
    private static long TEXT_TEMPLATE_FR = 146475856;

    /**
     * getTargetGroup copies this list and setTargetGroup refills it in place, so the same list
     * instance is kept; the _ln_ methods expose it as slot 28.
     */
    private PersistentList<String> targetGroup;

    /**
     * The class's own methods never assign these two fields directly; they go through
     * readField/writeField, and _ln_setFieldValue assigns them at slots 29 and 30.
     */
    private SimpleCategoryMember release;
    private Time duration;

    /**
     * Local slot indexes, offset by 28 in readField, writeField and the _ln_ methods; e.g.
     * DURATION_INDEX 2 is absolute slot 30. _ln_getFieldCount derives the total from
     * DURATION_INDEX, so it must stay the highest index in use.
     */
    private static int TARGET_GROUP_INDEX = 0;
    private static int RELEASE_INDEX = 1;
    private static int DURATION_INDEX = 2;

    private static int SPARE_INDEX = 3;

    public VideoRevisionNode(VideoNode root, RFCLanguageSimpleCategoryMember newLanguage, String newTitle) {
        // Takes the category from the root's current revision, so the root must already have one.
        this(root, root.getCurrentRevision().getCategory(), newLanguage, newTitle);
    }

    public VideoRevisionNode(VideoNode root, RFCCategorySimpleCategoryMember newCategory, RFCLanguageSimpleCategoryMember newLanguage, String newTitle) {
        super(root, newCategory, newLanguage, newTitle);
        Transaction trx = Transaction.current();

        this.targetGroup = new PersistentArrayList<>();
        // Duration starts as Time.ZERO instead of null, because fillXMLElement2 calls encode() on
        // it.
        this.writeField(Time.ZERO, DURATION_INDEX, trx);

        // Revision 0 gets fresh template content; later revisions copy the target group from the
        // root's current revision instead.
        if (getRevisionNumber() == 0) {
            initContent();
        } else {
            this.setTargetGroup(root.getCurrentRevision().getTargetGroup());
        }
    }

    public VideoRevisionNode(LNElement xml) {
        super(xml);
        Transaction trx = Transaction.current();

        this.targetGroup = new PersistentArrayList<>();
        this.writeField(Time.ZERO, DURATION_INDEX, trx);
        // Same defaults as the other constructors, which loadFromXML then overwrites from the
        // element's children and attributes.
        loadFromXML(xml);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.VIDEO_REVISION_NODE;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {

        Map<String, Object> result = super.getPanelData();

        result.put("key_type", NumberedElementType.REVISION.getDisplayText());
        result.put("rfcCategoryCategory", SimpleCategories.VIDEO_CATEGORY);

        return result;
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        super.setPanelData(data);

        // A missing rfcTargetGroup entry clears the target group, since setTargetGroup treats null
        // as empty.
        List<String> targetGroup = (List<String>) data.get("rfcTargetGroup");
        setTargetGroup(targetGroup);

        Time duration = (Time) data.get("rfcAdditionalFieldDuration");
        // Panel data without a duration stores Time.NIL, not the Time.ZERO given to new nodes.
        if (duration == null) {
            duration = Time.NIL;
        }
        setDuration(duration);

        SimpleCategoryMember release = (SimpleCategoryMember) data.get("rfcAdditionalFieldRelease");
        setRelease(release);
    }


    @Override
    @NotNull
    public Data getFacetType() {
        return UIText.DE("Video-Revision");
    }

    @Override
    @NotNull
    public UIText getDisplayTextOfType() {
        return NumberedElementType.REVISION.getDisplayText();
    }

    @Override
    public List<String> getTargetGroup() {
        // Returns a copy, so callers cannot change the persistent list; changes must go through
        // setTargetGroup.
        return new ArrayList<>(this.targetGroup);
    }

    public void setTargetGroup(List<String> targetGroup) {
        // Replaces the contents in place instead of swapping the list object; a null argument
        // leaves it empty.
        this.targetGroup.clear();
        if (targetGroup != null) {
            this.targetGroup.addAll(targetGroup);
        }
    }

    @Override
    public Set<String> getInvolvedUsers() {

        Set<String> result = super.getInvolvedUsers();
        // Target group entries are added as involved users on top of those the superclass reports.
        result.addAll(getTargetGroup());
        return result;
    }

    @Override
    public MediaDocument getMediaDocumentForPrint() throws NavigationException {

        return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
    }

    @Override
    public VideoNode getNumberedElementRoot() {
        return (VideoNode) super.getNumberedElementRoot();
    }

    @Override
    public Time getDuration() {
        Transaction trx = Transaction.current();
        return (Time) this.readField(DURATION_INDEX, trx);
    }

    public void setDuration(@NotNull Time duration) {
        Transaction trx = Transaction.current();
        this.writeField(duration, DURATION_INDEX, trx);
    }

    @Override
    public SimpleCategoryMember getRelease() {
        Transaction trx = Transaction.current();
        return (SimpleCategoryMember) this.readField(RELEASE_INDEX, trx);
    }

    public void setRelease(SimpleCategoryMember release) {
        Transaction trx = Transaction.current();
        this.writeField(release, RELEASE_INDEX, trx);
        // Unlike setDuration, this calls fireVetoerModified, because the release is what
        // fillKillingVetos adds to the veto set.
        fireVetoerModified();
    }


    @Override
    public void fillKillingVetos(KillingVetoableSet vetos) {
        Transaction trx = Transaction.current();
        super.fillKillingVetos(vetos);
        // Only a set release is added; with none, just the superclass vetos apply.
        if (this.readField(RELEASE_INDEX, trx) != null) {
            vetos.add((SimpleCategoryMember) this.readField(RELEASE_INDEX, trx));
        }
    }

    @Override
    protected RFCCategorySimpleCategoryMember getCategoryFromXML(LNElement xml, String tagName) {

        // Names are resolved within the video category, and a name not yet known is added instead
        // of rejected.
        return (RFCCategorySimpleCategoryMember) SummaRoot.current().getSimpleCategoryModel().getOrAddCategoryMemberByName(SimpleCategories.VIDEO_CATEGORY, XMLUtil.getString(xml, tagName));
    }

    @Override
    protected void doFillIndexable(List<LNField> fields) {
        NumberedElementUtil.doFillIndexable(this, fields);
    }

    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() {

        // A revision accepts translation, chapter, video folder, text document and file children.
        return AddableChildrenConfig.of(new NodeID[]{
                NodeIDs.VIDEO_REVISION_TRANSLATION_NODE,
                NodeIDs.REVISION_CHAPTER,
                com.calnolio.adam.shared.NodeIDs.VIDEO_NODE_FOLDER,
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE
        });
    }

    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {

        return DPSectionJavaClassNameInfo.create(new String[]{
                "com.calnolio.adam.client.sections.rfc.RFCRevisionNodeDPSection"});
    }

    @Override
    protected void configureNode(@NotNull CopyContext context, @NotNull Node dst) {
        super.configureNode(context, dst);
        Transaction trx = Transaction.current();

        VideoRevisionNode dstRev = (VideoRevisionNode) dst;
        // Copies the target group, release and duration onto the copy, writing release and
        // duration straight into its slots instead of via setRelease, so no fireVetoerModified is
        // fired.
        dstRev.setTargetGroup(this.targetGroup);
        dstRev.writeField((SimpleCategoryMember) this.readField(RELEASE_INDEX, trx), RELEASE_INDEX, trx);
        dstRev.writeField((Time) this.readField(DURATION_INDEX, trx), DURATION_INDEX, trx);
    }

    @Override
    protected void fillXMLElement2(LNElement xml) {
        super.fillXMLElement2(xml);
        Transaction trx = Transaction.current();

        // Each target group entry becomes its own targetGroup child with a targetGroup attribute;
        // loadFromXML reads them back in document order.
        for (String target : this.targetGroup) {
            LNElement child = new LNElement("targetGroup");
            child.setAttribute("targetGroup", XMLUtil.toString(target));
            xml.addChild(child);
        }
        // The release is written only when set, as its toString() value; loadFromXML looks it up
        // by name in the RELEASE category.
        if (this.readField(RELEASE_INDEX, trx) != null) {
            xml.setAttribute("release", XMLUtil.toString(((SimpleCategoryMember) this.readField(RELEASE_INDEX, trx)).toString()));
        }
        // Duration is always written, as Time.encode() output, and loadFromXML reads it back with
        // Time.TYPE.decode.
        xml.setAttribute("duration", XMLUtil.toString(((Time) this.readField(DURATION_INDEX, trx)).encode()));
    }

    @Override
    protected VideoRevisionNode newInstance(CopyContext context) {
        // Builds the copy from the same root, category, language and title. The constructor's
        // revision-number check decides whether it gets template content or the root's current
        // target group, and configureNode copies this node's own three fields onto it.
        return new VideoRevisionNode(getNumberedElementRoot(), getCategory(), getLanguage(), getTitle());
    }

    @Override
    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }

    @Override
    protected void addToIndex() {
        super.addToIndex();
        SummaIndexManager.current().getVideoClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getVideoClassIndex().remove(this);
    }

    private void initContent() {
        long templateID = TEXT_TEMPLATE_DEFAULT;
        // Example: tag "en" or "en_GB" picks the English template, "fr" the French one, and any
        // other tag such as "de" keeps the default.
        switch (getLanguage().getLanguageTag()) {
            case "en":
                templateID = TEXT_TEMPLATE_EN;
                break;
            case "fr":
                templateID = TEXT_TEMPLATE_FR;
                break;
            default:
                if (getLanguage().getLanguageTag().startsWith("en_")) {
                    templateID = TEXT_TEMPLATE_EN;
                }
        }

        setContent(NumberedElement.expandTextTemplate(templateID));
    }

    private void loadFromXML(LNElement xml) {
        Transaction trx = Transaction.current();

        // Appends to the empty list made by the XML constructor, keeping the children's order.
        this.targetGroup.addAll(xml.getChildren("targetGroup").stream()
                .map(child -> XMLUtil.getString(child, "targetGroup"))
                .collect(Collectors.toList())
        );
        if (XMLUtil.containsAttribute(xml, "duration")) {
            String durationStr = XMLUtil.getString(xml, "duration");
            try {
                // An unparsable duration is stored as Time.NIL instead of failing the load; a
                // missing one gives Time.ZERO.
                this.writeField(Time.TYPE.decode(durationStr), DURATION_INDEX, trx);
            } catch (DecodingException dEx) {
                this.writeField(Time.NIL, DURATION_INDEX, trx);
            }
        } else {
            this.writeField(Time.ZERO, DURATION_INDEX, trx);
        }
        // A missing attribute leaves the release unset; an unknown release name stores none.
        if (XMLUtil.containsAttribute(xml, "release")) {
            this.writeField(SummaRoot.current().getSimpleCategoryModel().getCategoryMemberByName(SimpleCategories.RELEASE, XMLUtil.getString(xml, "release")), RELEASE_INDEX, trx);
        }

    }

    @Override
    public int _ln_getFieldCount() {
        // 28 inherited slots plus this class's three (DURATION_INDEX 2 + 1), giving 31.
        int ln__result = 28;
        ln__result = ln__result + DURATION_INDEX + 1;
        return ln__result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String _ln_getFieldName(int index) {
        if (index < 28) {
            return super._ln_getFieldName(index);
        }
        // Example: index 30 gives 30 - 28 = 2 and returns "duration"; index 31 or above throws.
        switch (index - 28) {
            case 0:
                return "targetGroup";
            case 1:
                return "release";
            case 2:
                return "duration";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 28) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 28) {
            case 0:
                // Returns the Java fields directly, not through the change manager as readField
                // does.
                return targetGroup;
            case 1:
                return release;
            case 2:
                return duration;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 28) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 28) {
            case 0:
                // Assigns the Java fields directly, with no fireVetoerModified call, unlike
                // setRelease.
                targetGroup = (PersistentList<String>) value;
                break;
            case 1:
                release = (SimpleCategoryMember) value;
                break;
            case 2:
                duration = (Time) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 28) {
            return super._ln_isSwappedField(index);
        }
        // None of this class's three slots is a swapped field.
        switch (index - 28) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a field value of this entity through the change manager.
     *
     * @param index the index of the data field to be read
     * @param txn   the current transaction
     * @return the object that has been read
     */
    private Object readField(int index, Transaction txn) {
        // Adds the fixed base 28, matching the offset the _ln_ methods subtract.
        return _ln_getChangeManager(txn).getFieldValue(this, 28 + index, txn);
    }

    /**
     * Writes a field value of this entity through the change manager.
     *
     * @param value the value to be written
     * @param index the index of the data field where the value will be written to
     * @param txn   the current transaction
     */
    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, 28 + index, value, txn);
    }

    /**
     * Internal method for reading swapped fields.
     *
     * @param index swap data field index
     * @param txn   current transaction
     * @return value read
     */
    private Object readSwapField(int index, Transaction txn) {
        // Offsets by super._ln_getFieldCount() instead of the constant 28 that readField uses.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * Internal method for writing swapped fields.
     *
     * @param value new value
     * @param index swap data field index
     * @param txn   current transaction
     */
    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Constructor for instances recreated from a log constructor element.
     *
     * @param element constructor element
     */
    public VideoRevisionNode(final LogConstructorElement element) {
        // Only delegates to the superclass: unlike the other constructors, it neither creates the
        // target group list nor sets a default duration.
        super(element);

    }

    /**
     * Constructor for instances recreated from an instance constructor element.
     *
     * @param element constructor element
     */
    public VideoRevisionNode(final InstanceConstructorElement element) {
        super(element);

    }
}
