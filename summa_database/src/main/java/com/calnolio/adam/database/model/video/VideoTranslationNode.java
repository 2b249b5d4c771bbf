/*
 * Represents one language translation of a video revision in the persistent node tree, adding a
 * single persisted duration to what the translation base class stores. The duration lives in the
 * change-managed slot 18, one past the 18 inherited slots. getDuration, setDuration and the XML
 * methods reach it through readField and writeField with the current Transaction, while the _ln_
 * methods map that slot onto the raw duration field. Release, target group and involved users come
 * from the owning VideoRevisionNode, and addToIndex and removeFromIndex keep the node in the summa
 * video class index alongside the inherited indexing.
 */
package com.calnolio.adam.database.model.video;

import com.calnolio.adam.database.model.develop.SimpleCategoryMember;
import com.calnolio.adam.database.model.numberedelement.AbstractTranslationNode;
import com.calnolio.adam.database.model.numberedelement.NumberedElementUtil;
import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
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

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.period.Time;
import ln.base_encode.DecodingException;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.search.LNField;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class VideoTranslationNode extends AbstractTranslationNode implements Video, PersistentPropertyChangeListener, DefaultObjectGraphMember{

    /**
     * Raw backing value of slot 18, touched only by _ln_getFieldValue and _ln_setFieldValue; other
     * code reads and writes it through getDuration and setDuration.
     */
    private Time duration;
    
    /**
     * Offset of duration among this class's own slots; readField and writeField add 18, so 0
     * selects slot 18.
     */
    private static int durationIndex = 0;
    private static int extraIndex = 1;
    
    public VideoTranslationNode(VideoRevisionNode parent, RFCLanguageSimpleCategoryMember lang, String title) {
        super(parent, lang, title);
        Transaction txn = Transaction.current();
        // Gives a new translation a zero duration, so getDuration has a Time to return before
        // setPanelData or setDuration runs.
        writeField(Time.ZERO, durationIndex, txn);
    }
    
    public VideoTranslationNode(LNElement source) {
        super(source);
        Transaction txn = Transaction.current();
        writeField(Time.ZERO, durationIndex, txn);
        // The zero written above is replaced here: by the decoded duration, by Time.NIL if the
        // attribute cannot be decoded, or by Time.ZERO if the attribute is absent.
        readDurationAttribute(source);
    }
    
    @Override
    public NodeID getNodeID() {
        return NodeIDs.VIDEO_REVISION_TRANSLATION_NODE;
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(new String[]{"com.calnolio.adam.client.sections.rfc.RFCRevisionTranslationNodeDPSection"});
    }

    @NotNull
    @Override
    public Map<String,Object> getPanelData() {
        Map<String,Object> panelData = super.getPanelData();
        panelData.put("key_type", NumberedElementType.TRANSLATION.getDisplayText());
        panelData.put("rfcCategoryCategory", SimpleCategories.VIDEO_CATEGORY);
        return panelData;
    }
    
    @Override
    public void setPanelData(Map<String,Object> data) {
        super.setPanelData(data);
        // Expects a Time under the key rfcAdditionalFieldDuration; a value of another type fails
        // the cast with ClassCastException.
        this.setDuration((Time)data.get("rfcAdditionalFieldDuration"));
    }
    
    @Override
    public UIText getDisplayTextOfType() {
        return NumberedElementType.TRANSLATION.getDisplayText();
    }

    @Override
    public List<String> getTargetGroup() {
        return getOwningRevision().getTargetGroup();
    }

    @Override
    public Set<String> getInvolvedUsers() {
        Set<String> userSet = super.getInvolvedUsers();
        
        // Adds the owning revision's target group to the inherited involved users; because this is
        // a Set, names already present are not duplicated.
        userSet.addAll(getTargetGroup());
        return userSet;
    }
    
    @Override
    public MediaDocument getMediaDocumentForPrint() throws NavigationException 
    {
        // The print document is built for this translation's own language tag.
        return NumberedElementUtil.getMediaDocumentForPrint(this, getLanguage().getLanguageTag());
    }    
    
    @Override 
    public VideoRevisionNode getOwningRevision() {
        return (VideoRevisionNode) super.getOwningRevision();
    }
    
    @NotNull
    @Override
    public Data getFacetType() {
        return (Data) UIText.DE("Video");
    }

    
    
    protected AddableChildrenConfig getAddableChildrenConfig() {
        
        // Children allowed under a translation: revision chapters and video folders from the adam
        // NodeIDs, plus text documents and files from the sarah workspace NodeIDs.
        return AddableChildrenConfig.of(new NodeID[]{
            NodeIDs.REVISION_CHAPTER, NodeIDs.VIDEO_NODE_FOLDER, 
            com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT, com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }


    @Override
    protected VideoTranslationNode newInstance(CopyContext context) {
        // The copy gets the same owning revision, language and title, and this constructor starts
        // its duration at Time.ZERO rather than taking this node's value.
        return new VideoTranslationNode(getOwningRevision(), getLanguage(), 
                getTitle());
    }

    @Override
    protected void doFillIndexable(List<LNField> target) {
        NumberedElementUtil.doFillIndexable(this, target);
    }


    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.adam.client.tree.RFCAdditionalUserActionListController";
    }
    
    @Override
    protected void addToIndex() {
        super.addToIndex();
        // The inherited registration runs first, then getOrAdd puts the node into the video class
        // index; removeFromIndex undoes both in the same order.
        SummaIndexManager.current().getVideoClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getVideoClassIndex().remove(this);
    }
    
    // implementation of interface Video
    @Override
    public Time getDuration() {
        Transaction txn = Transaction.current();
        // Casts slot 18 to Time; the constructors write a Time there first.
        return (Time)readField(durationIndex, txn); 
    }

    public void setDuration(@NotNull Time duration) {
        Transaction txn = Transaction.current();
        writeField(duration, durationIndex, txn); 
    }

    @Override
    public SimpleCategoryMember getRelease() {
        return getOwningRevision().getRelease();
    }

    @Override
    protected void fillXMLElement2(LNElement target) {
    	Transaction txn = Transaction.current();
    	
    	super.fillXMLElement2(target);
        // Encodes the stored duration into the duration attribute, the same attribute
        // readDurationAttribute decodes, so an exported node carries its duration back on import.
        target.setAttribute("duration", XMLUtil.toString(((Time)readField(durationIndex, txn)).encode()));
    }
    
    private void readDurationAttribute(LNElement source) {
    	Transaction txn = Transaction.current();
    	
    	// A string that cannot be decoded does not stop loading: it yields Time.NIL, which differs
    	// from the Time.ZERO used when the attribute is missing.
    	if(XMLUtil.containsAttribute(source, "duration")) {
    		String duration = XMLUtil.getString(source, "duration");
    		try {
    			writeField((Time)Time.TYPE.decode(duration), durationIndex, txn);
    		} catch (DecodingException e) {
    			writeField(Time.NIL, durationIndex, txn);
    		}
    	} else {
    		writeField(Time.ZERO, durationIndex, txn);
    	}
    }
    
    public Object _ln_getFieldValue(int p0) {
    try {
    // Slots below 18 belong to the superclass; slot 18 (p0 - 18 == 0) is duration, and any higher
    // index throws IllegalStateException.
    if (p0 < 18) { return super._ln_getFieldValue(p0); }
    try {
    switch(p0-18){
    case 0 : return this.duration;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    } catch (IllegalStateException e) { throw e; }
    }

    public void _ln_setFieldValue(int p0, Object p1) {
    try {
    if (p0 < 18) { super._ln_setFieldValue(p0, p1); return; }
    try {
    switch(p0-18){
    case 0 : this.duration = (Time)p1; return;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    } catch (IllegalStateException e) { throw e; }
    }

    public int _ln_getFieldCount() {
    // 18 inherited slots plus duration.
    return 19;
    }

    public String _ln_getFieldName(int p0) {
    try {
    // Same slot split as _ln_getFieldValue: slot 18 is reported under the name duration.
    if (p0 < 18) { return super._ln_getFieldName(p0); }
    try {
    switch(p0-18){
    case 0 : return "duration";
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    } catch (IllegalStateException e) { throw e; }
    }

    public boolean _ln_isSwappedField(int p0) {
    try {
    if (p0 < 18) { return super._ln_isSwappedField(p0); }
    try {
    switch(p0-18){
    case 0 : return false;
    }
    throw new IllegalStateException("wrong index: "+p0); 
    } catch (IllegalStateException e) { throw e; }
    } catch (IllegalStateException e) { throw e; }
    }

    private Object readField(int index, Transaction txn) {
    // Adding 18 maps index 0 to duration's slot 18. The read goes through the transaction's change
    // manager, not the raw field.
    return _ln_getChangeManager(txn).getFieldValue(this, index + 18, txn);
    }

    private void writeField(Object val, int index, Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, index + 18, val, txn);
    }

    private Object readSwappedField(int index, Transaction txn) {
    return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object val, int index, Transaction txn) {
    txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)val);
    }


    /**
     * Restores the node from a log entry; unlike the other constructors it writes no initial
     * duration.
     */
    public VideoTranslationNode(LogConstructorElement log) {
    super(log);
    }


    public VideoTranslationNode(InstanceConstructorElement intern) {
    super(intern);
    }


}
