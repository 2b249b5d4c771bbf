/*
 * Holds a serial-letter tree node that stores three transactional fields: a contact filter, an
 * uploaded letter template file and a nested State that records whether and to whom the letter was
 * sent. Every read and write goes through loadField and storeField, which route to the change
 * manager of the current Transaction at an index shifted past the superclass's first 13 field
 * slots. Panel data moves between the client map and these fields in getPanelData and
 * setPanelData. XML export and restore use matching child elements, and the _ln_* methods expose
 * the same fields to the snapshot system by absolute index.
 */
package com.calnolio.adam.database.model.serialletter;

import com.calnolio.adam.database.model.sales.ContactAction;
import com.calnolio.adam.database.model.sales.Flag;
import com.calnolio.adam.database.model.sales.PersistentContactFilterData;
import com.calnolio.adam.shared.ContactFilterData;
import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.SerialLetterContainer;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.DescriptionNode;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.user.database.model.UserModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.exception.LNIOException;
import ln.base_data.i18n.UIText;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.UTC;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as a contact action node that cannot be copied; its template file is deleted from the model
 * file manager when the node is killed.
 */
public class SerialLetter extends DescriptionNode implements ContactAction, DefaultObjectGraphMember {

	/**
	 * Passed unchanged to DPSectionJavaClassNameInfo.create in getDPSectionJavaClassNames.
	 */
	private static String[] dpSectionClassNames = {
		"com.calnolio.adam.client.sections.serialletter.SerialLetterDPSection"
	};
	
	/**
	 * These members are the raw slots that the snapshot accessors _ln_getFieldValue and
	 * _ln_setFieldValue read and assign; the rest of the class goes through loadField and
	 * storeField instead.
	 */
	private PersistentContactFilterData contactFilterData;
	private ModelFile letterTemplateFile;
	private State state;
	
	// 0=contactFilter, 1=templateFile, 2=state
	private static int CONTACT_FILTER_INDEX = 0;
	/**
	 * The indices are relative to this class, and loadField and storeField add 13; for example
	 * TEMPLATE_FILE_INDEX 1 becomes absolute index 14, which the snapshot switch maps back to
	 * letterTemplateFile.
	 */
	private static int TEMPLATE_FILE_INDEX = 1;
	private static int STATE_INDEX = 2;
	@SuppressWarnings("unused")
	private static int spareIndex = 3;
	
	
	/**
	 * Only the State is created here, so the filter and template slots start empty;
	 * getContactFilterData then has nothing to unwrap, while findContactFilterData returns null.
	 */
	public SerialLetter(){
        super();
        Transaction trx = Transaction.current();
        storeField(new State(), STATE_INDEX, trx);
    }
	
	
    /**
     * After the superclass restores its own part, the template, filter and State are read from
     * child elements of the same XML element.
     */
    public SerialLetter(LNElement element) {
        super(element);
        restoreFromElement(element);
    }
	

    /************************************************************************************************************************/
    /*	NODE-BEZOGENE METHODEN																								*/
    /************************************************************************************************************************/
	
	
	@Override
	public NodeID getNodeID() {
		return NodeIDs.SERIAL_LETTER;
	}
	
	/**
	 * Reports the sent flag kept in the State object; it stays true once markSent has run.
	 */
	public boolean isSent() {
	    Transaction trx = Transaction.current();
	    return ((State)loadField(STATE_INDEX, trx)).isSent2();
	}
	
	/**
	 * The map keys here are the same ones setPanelData reads back; the upload key is always sent
	 * as null, so the client only returns a key when a new template was uploaded.
	 */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
    	Transaction trx = Transaction.current();
		Map<String, Object> retval = super.getPanelData();
		retval.put("serialLetter", createIdentifiableView());
		// The panel shows only the template's original name, or null when no template is stored.
		retval.put("letterTemplateFile", getTemplateFileName((ModelFile)loadField(TEMPLATE_FILE_INDEX, trx)));
		retval.put("letterTemplateUploadKey", null);
		retval.put("serialLetterStatus", ((State)loadField(STATE_INDEX, trx)).createContainerState());
		// The null-tolerant lookup is used because a new letter has no filter yet.
		retval.put("serialLetterContactFilter", findContactFilterData());
		return retval;
	}

	/**
	 * The filter is stored first and the optional upload handled next; the filterSet flag is
	 * computed last from the stored slot, so a null filter in the map clears both the filter and
	 * the flag.
	 */
	@Override
	public void setPanelData(Map<String, Object> data) {
        Transaction trx = Transaction.current();
		super.setPanelData(data);
		setContactFilterData((ContactFilterData)data.get("serialLetterContactFilter"));
		String uploadKey = (String)data.get("letterTemplateUploadKey");
		// A null key keeps the current template; a non-null key replaces it and deletes the old
		// file.
		if (uploadKey != null) uploadTemplateFile(uploadKey);
		((State)loadField(STATE_INDEX, trx)).setFilterSet(loadField(CONTACT_FILTER_INDEX, trx) != null);
	}
	
	

    /************************************************************************************************************************/
    /*	ACTION-BEZOGENE METHODEN																							*/
    /************************************************************************************************************************/
	
	
	public void serialLetterSent(Set<Long> pReceiverOids) {
	    // Only the first call records the sending user and time; each call adds its receiver OIDs
	    // to the set.
	    Transaction trx = Transaction.current();
	    ((State)loadField(STATE_INDEX, trx)).markSent(pReceiverOids);
	}
	
	
	public void addDescription(String s) {
		// Appends the text on a new line after the existing description.
		setDescription(getDescription()+'\n'+s);
	}
	
	
	public String downloadLetterTemplateFile() throws IOException {
        Transaction trx = Transaction.current();
		// Without a stored template this fails with an LNIOException carrying a user-facing
		// message instead of creating a download key.
		if(loadField(TEMPLATE_FILE_INDEX, trx)==null) throw new LNIOException(UIText.DE("Keine Datei vorhanden!"));
		return ((ModelFile)loadField(TEMPLATE_FILE_INDEX, trx)).createDownloadKey();
	}
	
	
	public Set<Long> getReceiverOIDSet() {
	    Transaction trx = Transaction.current();
	    // Returns CollectionUtil.unmodifiableSet over the State's persistent receiver set.
	    return ((State)loadField(STATE_INDEX, trx)).getReceiverOIDs();
	}
	
	
	public ContactFilterData getContactFilterData() {
	    Transaction trx = Transaction.current();
	    // Unlike findContactFilterData, this unwraps the slot without a null check, so a filter
	    // must have been stored before it is called.
	    return ((PersistentContactFilterData)loadField(CONTACT_FILTER_INDEX, trx)).getContactFilterData();
	}
	
	
	/************************************************************************************************************************/
    /*	HILFSMETHODEN																										*/
    /************************************************************************************************************************/

	
    @Override
    protected void addToIndex() {
        super.addToIndex();
        // Registers the letter in the serial-letter class index after the superclass index work,
        // and removeFromIndex undoes both in the same order.
        SummaIndexManager.current().getSerialLetterClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getSerialLetterClassIndex().remove(this);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> pHints) {
    	// Passing null deletes any stored template file through the model file manager and clears
    	// the slot before the superclass kill runs.
    	replaceTemplateFile(null);
        super.doKill(pHints);
    }
	
	
	@Override
	public boolean isCopyable() {
		// Because copying is refused, the two copy hooks below throw
		// UnsupportedOperationException.
		return false;
	}

	@Override
    protected HierarchyElement newInstance(CopyContext pCopyContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected void configureNode(@NotNull CopyContext pCopyContext, @NotNull Node pNode) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }
	
    
    /************************************************************************************************************************/
    /*	PRIVATE HELPERS																										*/
    /************************************************************************************************************************/
    
    
    private String getTemplateFileName(ModelFile pTemplateFile) {
    	// Returns null for a missing template so that getPanelData can pass it straight to the
    	// client.
    	if(pTemplateFile==null) return null;
    	return pTemplateFile.getOriginalName();
	}
	
	private void uploadTemplateFile(String pUploadKey) {
		// The new model file is created from the upload key under this node's object ID;
		// replaceTemplateFile then deletes the previous file.
		replaceTemplateFile(ModelRoot.current().getModelFileManager().createModelFile(pUploadKey, getObjectID()));
	}
	
	private void setContactFilterData(ContactFilterData pFilterData) {
        Transaction trx = Transaction.current();
	    // A null filter clears the slot; otherwise the shared data is wrapped in a
	    // PersistentContactFilterData before it is stored.
	    if(pFilterData==null) {
	        storeField(null, CONTACT_FILTER_INDEX, trx);
	    }
	    else {
	        storeField(new PersistentContactFilterData(pFilterData), CONTACT_FILTER_INDEX, trx);
	    }
	}
	
	private ContactFilterData findContactFilterData() {
        Transaction trx = Transaction.current();
	    if(loadField(CONTACT_FILTER_INDEX, trx)==null) return null;
	    return ((PersistentContactFilterData)loadField(CONTACT_FILTER_INDEX, trx)).getContactFilterData();
	}
	
	private void replaceTemplateFile(ModelFile newFile) {
	    Transaction trx = Transaction.current();
        // The old file is deleted before the slot is overwritten, because afterward nothing would
        // still reference it; a null argument therefore only deletes.
        if(loadField(TEMPLATE_FILE_INDEX, trx)!=null) ModelRoot.current().getModelFileManager().deleteModelFile((ModelFile)loadField(TEMPLATE_FILE_INDEX, trx));
        storeField(newFile, TEMPLATE_FILE_INDEX, trx);
    }
	
	
    /************************************************************************************************************************/
    /*	LNI ENTITY METHODEN																									*/
    /************************************************************************************************************************/


    private void restoreFromElement(LNElement pElement) {
        Transaction trx = Transaction.current();
        LNElement refElem = pElement.getChild("LetterTemplateModelFile");
        // The restored template goes through replaceTemplateFile, so any template file already in
        // the slot is deleted first.
        if(refElem!=null)
        	replaceTemplateFile(new ModelFile(refElem));
        LNElement filterElem = pElement.getChild("ContactFilter");
        if(filterElem!=null) {
        	storeField(new PersistentContactFilterData(filterElem), CONTACT_FILTER_INDEX, trx);
        }
        // The raw child list is cast twice to get a typed list of elements.
        List<LNElement> flagElems = (List<LNElement>)(List)pElement.getChildren("Flag"); 
        // When Flag children are present, they build a new filter that replaces any ContactFilter
        // stored just above, because it is written to the same slot afterward; fillXMLElement2
        // never writes Flag elements.
        if(!flagElems.isEmpty()) {
    		// The filter is owned by the current user, filters persons by flags and combines the
    		// selected flags with logical OR.
    		ContactFilterData filterData = new ContactFilterData(UserModel.currentUser().createIdentifiableView());
    		filterData.setFilterPersons(true);
    		filterData.setUseLogicalAnd(false);
    		filterData.setFilterFlags(true);
			for (LNElement flagElem : flagElems) {
				// Each Flag element names its Flag through its oid attribute, and the lookup
				// throws a runtime exception if it cannot be resolved.
				Flag flag = (Flag)XMLRestoreContext.getIdentifiableThrowRuntimeException(flagElem, "oid");
	        	filterData.setSelected((FlagTreeDataNode)flag.createIdentifiableView(), true);
			}
	        storeField(new PersistentContactFilterData(filterData), CONTACT_FILTER_INDEX, trx);
        }
        
		LNElement stateElem = pElement.getChild("State");
		// The State is always rebuilt from the State child and replaces whatever the slot held.
		storeField(new State(stateElem), STATE_INDEX, trx);
	}
	
    
	@Override
    protected void fillXMLElement2(LNElement pElement) {
        Transaction trx = Transaction.current();
        super.fillXMLElement2(pElement);
        // Child names LetterTemplateModelFile, ContactFilter and State match those
        // restoreFromElement reads; the template and filter are written only when set, and State
        // is always written.
        if(loadField(TEMPLATE_FILE_INDEX, trx)!=null) pElement.addChild(((ModelFile)loadField(TEMPLATE_FILE_INDEX, trx)).getXMLElement("LetterTemplateModelFile"));
        if(loadField(CONTACT_FILTER_INDEX, trx)!=null) pElement.addChild(((PersistentContactFilterData)loadField(CONTACT_FILTER_INDEX, trx)).getXMLElement("ContactFilter"));
        pElement.addChild(((State)loadField(STATE_INDEX, trx)).toXMLElement("State"));
	}
	
	
    /************************************************************************************************************************/
    /*	SNAPSHOT METHODEN																									*/
    /************************************************************************************************************************/

	
	@Override
	public Object _ln_getFieldValue(int pIndex) {
		// Indices 0 to 12 belong to the superclass; 13, 14 and 15 map to the three fields here,
		// for example 15 minus 13 gives 2, which is state.
		if(pIndex<13) return super._ln_getFieldValue(pIndex);
		switch(pIndex-13) {
		case 0: return contactFilterData;
		case 1: return letterTemplateFile;
		case 2: return state;
		}
		// Any index of 16 or higher reaches this exception.
		throw new IllegalStateException("wrong index: "+pIndex);
	}

	@Override
	public void _ln_setFieldValue(int pIndex, Object pValue) {
		if(pIndex<13) {
			super._ln_setFieldValue(pIndex, pValue);
			return;
		}
		switch(pIndex-13) {
		case 0: contactFilterData = (PersistentContactFilterData)pValue; return;
		case 1: letterTemplateFile = (ModelFile)pValue; return;
		case 2: state = (State)pValue; return;
		}
		throw new IllegalStateException("wrong index: "+pIndex);
	}
	
	@Override
	public int _ln_getFieldCount() {
		// 13 inherited slots plus the three declared here give 16.
		return 16;
	}
	
	@Override
	public String _ln_getFieldName(int pIndex) {
		if(pIndex<13) return super._ln_getFieldName(pIndex);
		switch(pIndex-13) {
		case 0: return "persistentContactFilter";
		case 1: return "letterTemplateModelFile";
		case 2: return "state";
		}
		throw new IllegalStateException("wrong index: "+pIndex);
	}
	
	@Override
	public boolean _ln_isSwappedField(int pIndex) {
		// None of the three added fields is swapped; lower indices are decided by the superclass.
		if(pIndex<13) return super._ln_isSwappedField(pIndex);
		switch(pIndex-13) {
		case 0: return false;
		case 1: return false;
		case 2: return false;
		}
		throw new IllegalStateException("wrong index: "+pIndex);
	}

	private Object loadField(int pIndex, Transaction pTrx) {
		// Adds the fixed offset 13 to reach the absolute slot of the relative index.
		return _ln_getChangeManager(pTrx).getFieldValue(this, pIndex+13, pTrx);
	}
	
	private void storeField(Object pFieldData, int pIndex, Transaction pTrx) {
		_ln_getChangeManager(pTrx).setFieldValue(this, pIndex+13, pFieldData, pTrx);
	}

	@SuppressWarnings("unused")
	private Object readSwapField(int pIndex, Transaction pTrx) {
		return pTrx.readSwapData(this, pIndex+super._ln_getFieldCount());
	}
	
	@SuppressWarnings("unused")
	private void writeSwapField(Object pFieldData, int pIndex, Transaction pTrx) {
		pTrx.writeSwapData(this, pIndex+super._ln_getFieldCount(), (Data)pFieldData);
	}
	

    /************************************************************************************************************************/
    /*	KONSTRUKTOREN (SNAPSHOT)																							*/
    /************************************************************************************************************************/
	
	
    public SerialLetter(LogConstructorElement pElement) {
        super(pElement);
    }

    /**
     * Like the LogConstructorElement variant, it only hands the element to the superclass.
     */
    public SerialLetter(InstanceConstructorElement pElement) {
        super(pElement);
    }


    /************************************************************************************************************************/
    /* IMDB HELPER																											*/
    /************************************************************************************************************************/
	
	
    /** State-Objekt, das die sendebezogenen Daten speichert, und zu dem mithilfe eines ContainerState korrespondiert. 
     */
    @Persistent
    public static class State extends DefaultPersistentObject implements DefaultObjectGraphMember {

    	// 0=filterSetYN, 1=sentYN, 2=sendingUser, 3=sendingDayTime, 4=receivers
    	private static int FILTER_SET_INDEX = 0;
		/**
		 * State starts its own indexing at 0 with no offset, since its field count is 5 and its
		 * helpers pass indices unchanged.
		 */
		private static int SENT_INDEX = 1;
		private static int SENDING_USER_INDEX = 2;
		private static int SENDING_TIME_INDEX = 3;
		private static int RECEIVERS_INDEX = 4;
    	@SuppressWarnings("unused")
    	private static int spareIndex = 5;

    	/**
    	 * These members are the snapshot slots; the code reads them only through loadField and
    	 * storeField.
    	 */
    	private boolean filterSet;
    	private boolean serialLetterSent;
    	private String sendingUser;
    	private long sendingDayTime;
    	private PersistentSet<Long> receiverOIDs; // set of OIDs of serial letter receivers
    	

    	/**
    	 * Defaults: no filter, not sent, no user, a sending time of -1, and an empty receiver set
    	 * that markSent and fillFromElement add to.
    	 */
    	private State(){
            super();
            Transaction trx = Transaction.current();
            storeField(false, FILTER_SET_INDEX, trx);
            storeField(false, SENT_INDEX, trx);
            storeField(null, SENDING_USER_INDEX, trx);
            storeField(-1L, SENDING_TIME_INDEX, trx);
            storeField(new PersistentHashSet<Long>(), RECEIVERS_INDEX, trx);
    	}

    	
        /**
         * The same defaults are stored before fillFromElement runs, so the receiver slot already
         * holds a set when Receiver children are added.
         */
        private State(LNElement element) {
            super();
            Transaction trx = Transaction.current();
            storeField(false, FILTER_SET_INDEX, trx);
            storeField(false, SENT_INDEX, trx);
            storeField(null, SENDING_USER_INDEX, trx);
            storeField(-1L, SENDING_TIME_INDEX, trx);
            storeField(new PersistentHashSet<Long>(), RECEIVERS_INDEX, trx);
            fillFromElement(element);
        }
        

    	/**
    	 * The stored long time is converted with TimeUtil.legacyLongToUTC, and only the receiver
    	 * count, not the OIDs, goes to the container state.
    	 */
    	private SerialLetterContainer.State createContainerState() {
            Transaction trx = Transaction.current();
    		return new SerialLetterContainer.State((Boolean)loadField(FILTER_SET_INDEX, trx), 
					(Boolean)loadField(SENT_INDEX, trx), 
					(String)loadField(SENDING_USER_INDEX, trx), 
					TimeUtil.legacyLongToUTC((Long)loadField(SENDING_TIME_INDEX, trx)), 
					((PersistentSet<Long>)loadField(RECEIVERS_INDEX, trx)).size());
    	}
    	
    	
    	/**
    	 * Example: marking {1,2} and later {2,3} keeps the user and time from the first call and
    	 * leaves receivers {1,2,3}, so the container shows 3.
    	 */
    	private void markSent(Set<Long> pReceiverOids) {
            Transaction trx = Transaction.current();
            if(!(Boolean)loadField(SENT_INDEX, trx)) {
                storeField(true, SENT_INDEX, trx);
                storeField(UTC.now().toEpochMillis(), SENDING_TIME_INDEX, trx);
                storeField(SessionManager.currentSession().getSessionUser().getName(), SENDING_USER_INDEX, trx);
            }
            ((PersistentSet<Long>)loadField(RECEIVERS_INDEX, trx)).addAll(pReceiverOids);
    	}
    	
    	
    	private boolean isSent2() {
    	    Transaction trx = Transaction.current();
    	    return (Boolean)loadField(SENT_INDEX, trx);
    	}
    	
    	
    	/**
    	 * SerialLetter.setPanelData calls this to record whether a contact filter slot is
    	 * currently filled.
    	 */
    	private void setFilterSet(boolean pSet) {
    	    Transaction trx = Transaction.current();
    	    storeField(pSet, FILTER_SET_INDEX, trx);
    	}
    	
    	
    	private Set<Long> getReceiverOIDs() {
    	    Transaction trx = Transaction.current();
    	    return CollectionUtil.unmodifiableSet(((PersistentSet<Long>)loadField(RECEIVERS_INDEX, trx)));
    	}
    	
    	
    	/**
    	 * Writes the four scalar values as attributes and one Receiver child per receiver OID, the
    	 * layout that fillFromElement reads.
    	 */
    	private LNElement toXMLElement(String pElementName) {
            Transaction trx = Transaction.current();
    		LNElement me = new LNElement(pElementName);
    		me.setAttribute("filterSet", XMLUtil.toString(((Boolean)loadField(FILTER_SET_INDEX, trx)).booleanValue()));
    		me.setAttribute("serialLetterSent", XMLUtil.toString(((Boolean)loadField(SENT_INDEX, trx)).booleanValue()));
    		me.setAttribute("sendingUser", XMLUtil.toString((String)loadField(SENDING_USER_INDEX, trx)));
    		me.setAttribute("sendingDayTime", XMLUtil.toString(((Long)loadField(SENDING_TIME_INDEX, trx)).longValue()));
    		Set<Long> receiverOIDs = (PersistentSet<Long>)loadField(RECEIVERS_INDEX, trx);
			for (Long receiverOID : receiverOIDs) {
				LNElement receiver = new LNElement("Receiver");
				receiver.setAttribute("oid", XMLUtil.toString(receiverOID.longValue()));
				me.addChild(receiver);
			}
    		return me;
    	}
    	
    	
    	private void fillFromElement(LNElement element) {
            Transaction trx = Transaction.current();
    		// A missing filterSet or serialLetterSent attribute yields false.
    		storeField(XMLUtil.getBoolean(element, "filterSet", false), FILTER_SET_INDEX, trx);
    		storeField(XMLUtil.getBoolean(element, "serialLetterSent", false), SENT_INDEX, trx);
    		storeField(XMLUtil.getString(element, "sendingUser"), SENDING_USER_INDEX, trx);
    		storeField(XMLUtil.getLong(element, "sendingDayTime"), SENDING_TIME_INDEX, trx);
    		if(XMLUtil.containsAttribute(element, "flagsSet")) { // the attribute flagsSet, if present, overrides filterSet
    		    // The current filterSet value serves as the default, so for example filterSet
    		    // false with flagsSet true ends as true.
    		    storeField(XMLUtil.getBoolean(element, "flagsSet", (Boolean)loadField(FILTER_SET_INDEX, trx)), FILTER_SET_INDEX, trx);
    		}
    		// Receiver OIDs are added into the set, so duplicate Receiver elements collapse into
    		// one entry.
    		List<LNElement> receiverElems = (List<LNElement>)(List)element.getChildren("Receiver");
			for (LNElement receiverElem : receiverElems) {
				long receiverOID = XMLRestoreContext.getObjectID(receiverElem, "oid");
				((PersistentSet<Long>)loadField(RECEIVERS_INDEX, trx)).add(receiverOID);
			}
    	}

    	
    	/**
    	 * Snapshot Methoden. Diese Methoden dienen der automatischen Serialisierung und Deserialisierung dieses Objekts
    	 * durch das Persistenz-System (IMDB) und sollen nicht geändert werden!
    	 */
        public Object _ln_getFieldValue(int pIndex) {
        	switch(pIndex) {
        	case 0: return filterSet;
        	case 1: return serialLetterSent;
        	case 2: return sendingUser;
        	case 3: return sendingDayTime;
        	case 4: return receiverOIDs;
        	}
        	throw new IllegalStateException("wrong index: "+pIndex);
        }
        public void _ln_setFieldValue(int pIndex, Object pValue) {
        	switch(pIndex) {
        	case 0: filterSet = (Boolean)pValue; return;
        	case 1: serialLetterSent = (Boolean)pValue; return;
        	case 2: sendingUser = (String)pValue; return;
        	case 3: sendingDayTime = (Long)pValue; return;
        	case 4: receiverOIDs = (PersistentSet<Long>)pValue; return;
        	}
        	throw new IllegalStateException("wrong index: "+pIndex);
        }
        @Override
        public int _ln_getFieldCount() {
        	// Matches the five cases 0 to 4 in the switches above.
        	return 5;
        }
        public String _ln_getFieldName(int pIndex) {
        	switch(pIndex) {
        	case 0: return "filterSet";
        	case 1: return "serialLetterSent";
        	case 2: return "sendingUser";
        	case 3: return "sendingDayTime";
        	case 4: return "receiverOIDs";
        	}
        	throw new IllegalStateException("wrong index: "+pIndex);
        }
        public boolean _ln_isSwappedField(int pIndex) {
        	switch(pIndex) {
        	case 0: return false;
        	case 1: return false;
        	case 2: return false;
        	case 3: return false;
        	case 4: return false;
        	}
        	throw new IllegalStateException("wrong index: "+pIndex);
        }

        private Object loadField(int pIndex, Transaction pTrx) {
            // The index is passed to the change manager unchanged, unlike the node's loadField,
            // which adds 13.
            return _ln_getChangeManager(pTrx).getFieldValue(this, pIndex, pTrx);
        }
      	private void storeField(Object pFieldData, int pIndex, Transaction pTrx) {
      		_ln_getChangeManager(pTrx).setFieldValue(this, pIndex, pFieldData, pTrx);
      	}
      	
      	@SuppressWarnings("unused")
      	private Object readSwapField(int pIndex, Transaction pTrx) {
      		return pTrx.readSwapData(this, pIndex+super._ln_getFieldCount());
      	}
      	
      	@SuppressWarnings("unused")
		private void writeSwapField(Object pFieldData, int pIndex, Transaction pTrx) {
      		pTrx.writeSwapData(this, pIndex+super._ln_getFieldCount(), (Data)pFieldData);
      	}

        /**
         * Both snapshot constructors only hand the element to the superclass and store no
         * defaults.
         */
        public State(LogConstructorElement pElement) {
            super(pElement);
        }

        public State(InstanceConstructorElement pElement) {
            super(pElement);
        }
    }

}
