/*
 * Stores one import assignment as a persistent object: a source name and type inside an assignment
 * table given by its OID, mapped to a target Identifiable under one AssignmentType. The scalar
 * fields are assigned directly in the constructors. The target, and in the nested subclass a map
 * of technical configs keyed by susa parser OID, are read and written through the change manager
 * of Transaction.current(). The _ln_ methods expose the fields by position 0 to 4, and the
 * subclass appends its map at position 5. getXMLElement and the XML constructors form a round trip
 * over sourceID, sourceType, assignmentOID and TechnicalConfig children, and the target is
 * resolved through XMLRestoreContext.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.AssignmentKey;
import com.calnolio.summa.shared.container.AssignmentTableContainer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

public class PersistentAssignment extends DefaultPersistentObject implements Assignment, DefaultObjectGraphMember {

	/**
	 * Stored as its name string in persistentType, so an object whose stored name no longer
	 * matches a constant makes getAssignmentType throw.
	 */
	public enum AssignmentType {
		Account, Company, TransactionTypes, ValuationLevel, TimeLevels,
		LegalEntityPartners, Extended_Account, TransactionCurrency
	}

	private String sourceName;
	private String sourceType;
	/**
	 * Holds AssignmentType.name() rather than the enum itself; getAssignmentType converts it back
	 * with valueOf.
	 */
	private String persistentType;
	private long assignmentTableOID;

	/**
	 * This class's own methods reach it only through readTarget and writeTarget with the current
	 * transaction, while _ln_getFieldValue and _ln_setFieldValue touch it directly.
	 */
	private Identifiable target;
	
	/**
	 * Positions used by the index-based _ln_ methods; they must match the switch cases below, the
	 * count of 5 returned by _ln_getFieldCount, and the offset of 5 that the subclass uses for its
	 * own field.
	 */
	private static int sourceNameIndex = 0;
	private static int sourceTypeIndex = 1;
	private static int persistentTypeIndex = 2;
	private static int assignmentTableOIDIndex = 3;
	private static int targetIndex = 4;

	private static int baseFieldCount = 5;
	
	/**
	 * Constructor for a new assignment. Only the target goes through setTarget and is therefore
	 * recorded in the current transaction; the other four fields are plain assignments.
	 */
	PersistentAssignment(long assignmentTableOID, String sourceName, String sourceType,
            Identifiable target, AssignmentType assignmentType) {
        super();
		this.sourceName = Assignment.validateSourceName(sourceName);
        this.sourceType = sourceType;
        this.persistentType = assignmentType.name();
        this.assignmentTableOID = assignmentTableOID;
        setTarget(target);
    }

	/**
	 * Rebuilds an assignment from an XML node. If an accountType attribute is present it supplies
	 * sourceType and any sourceType attribute is ignored; otherwise sourceType is read with a null
	 * default. getXMLElement writes only sourceType, so nodes produced by this class take the
	 * second branch.
	 */
	PersistentAssignment(long assignmentTableOID, LNElement xmlObjectNode, AssignmentType assignmentType) {
		super();
		this.sourceName = Assignment.validateSourceName(XMLUtil.getString(xmlObjectNode, "sourceID"));
        if(XMLUtil.containsAttribute(xmlObjectNode, "accountType")){
            this.sourceType=XMLUtil.getString(xmlObjectNode, "accountType",null);
        }else{
            this.sourceType=XMLUtil.getString(xmlObjectNode, "sourceType",null);
        }
		this.persistentType = assignmentType.name();
		this.assignmentTableOID = assignmentTableOID;

		// set the target
		long assignmentOID = XMLUtil.getLong(xmlObjectNode, "assignmentOID");
		// An assignmentOID of 0 or less leaves the target unset. A positive value is looked up in
		// XMLRestoreContext's legacy import mapping, and whatever that lookup returns becomes the
		// target.
		if (assignmentOID > 0) {
			Identifiable object = XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(assignmentOID);
			setTarget(object);
		}
	}

	@Override
	public AssignmentType getAssignmentType() {
		// Enum.valueOf throws IllegalArgumentException if persistentType holds a name that matches
		// no constant.
		return AssignmentType.valueOf(persistentType);
	}

	@Override
	public String getSourceType() {
		return sourceType;
	}

	@Override
    public long getAssignmentTableOID() {
		return assignmentTableOID;
	}

	@Override
	public boolean isDeleted(AbstractModelRoot persistentObject) {
		// Fetches the index entries that share this assignment's table OID, type, source name and
		// source type, and compares each one by identity with this instance. The assignment counts
		// as deleted unless this exact object is found, so an empty result or an equal but
		// distinct object both yield true.
		for (Iterator<PersistentAssignment> it = SummaIndexManager.current().getPersistentAssignmentIndex().getElements(
				assignmentTableOID, persistentType, sourceName,sourceType); it.hasNext();)
			if (it.next() == this)
				return false;
		return true;
	}

	/**
	 * Writes the target at slot 4 through the change manager of the current transaction.
	 */
	public void setTarget(Identifiable identifiable) {
		final Transaction t = Transaction.current();
		this.writeTarget(identifiable, targetIndex, t);
	}

	@Override
	public Identifiable getTarget() {
		Transaction t = Transaction.current();
		return (Identifiable) readTarget(targetIndex, t);
	}
	
	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public String toString() {
		Transaction t = Transaction.current();
		// The target is read through the current transaction, like getTarget.
		return "PersistentAssignment [sourceName='" + sourceName + "', sourceType='"+sourceType + "', persistentType='" + persistentType + "', assignmentTableOID="
				+ assignmentTableOID + ", target=" + (Identifiable) readTarget(targetIndex, t) + "]";
	}

	@Override
    protected LNElement getXMLElement(String tagName) {
		Transaction t = Transaction.current();
		LNElement rootElement;
		LNElement currentElement;
		rootElement = new LNElement(tagName);
		currentElement = rootElement;
		currentElement.setAttribute("sourceID", XMLUtil.toString(getSourceName()));
        // A null sourceType is left out of the element, and the XML constructor then restores it
        // as null.
        if (sourceType!=null){
             currentElement.setAttribute("sourceType", XMLUtil.toString(sourceType));
        }

		// The target's object ID becomes assignmentOID. On restore it is resolved only when it is
		// greater than 0, so a missing target round-trips as no attribute and stays unset.
		if ((Identifiable) readTarget(targetIndex, t) != null) {
			currentElement.setAttribute("assignmentOID", XMLUtil.toString(((Identifiable) readTarget(targetIndex, t)).getObjectID()));
		}
		return rootElement;
    }
	
	/**
	 * Only the source name and source type make up the key; the assignment type and the table OID
	 * are not part of it.
	 */
	public AssignmentKey getContainerKey() {		
		return new AssignmentKey(this.sourceName,this.sourceType);
	}

	/**
	 * Index-based field access. Positions 0 to 4 follow the static index constants, and any other
	 * index, for example 5, throws IllegalStateException unless a subclass handles it first.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return this.sourceName;
			case 1:
				return sourceType;
			case 2:
				return persistentType;
			case 3:
				return assignmentTableOID;
			case 4:
				return this.target;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * Assigns the raw field without the change manager. Case 3 unboxes a Long, so a null value
	 * there throws NullPointerException and a value of another type throws ClassCastException.
	 */
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				this.sourceName = (String) value;
				return;
			case 1:
				sourceType = (String) value;
				return;
			case 2:
				persistentType = (String) value;
				return;
			case 3:
				assignmentTableOID = (Long) value;
				return;
			case 4:
				this.target = (Identifiable) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Must equal the number of cases handled above, which is 5; the subclass builds on this
		// count and reports 6.
		return 5;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "sourceName";
			case 1:
				return "sourceType";
			case 2:
				return "persistentType";
			case 3:
				return "assignmentTableOID";
			case 4:
				return "target";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	/**
	 * None of the five fields is marked as swapped.
	 */
	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			case 1:
				return false;
			case 2:
				return false;
			case 3:
				return false;
			case 4:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// reads the field with the given index through the change manager of the transaction
	private Object readTarget(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	// writes the field with the given index through the change manager of the transaction
	private void writeTarget(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	/**
	 * Unlike readTarget, swap-data slots are offset by the superclass's field count.
	 */
	private Object readTargetSwapData(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeTargetSwapData(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public PersistentAssignment(LogConstructorElement element) {
		super(element);
	}

	public PersistentAssignment(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Adds a map from susa parser OID to PersistentAssignmentTechnicalConfig, held at field slot
	 * 5. Both creating constructors install an empty map, because every accessor reads and
	 * dereferences it without a null check.
	 */
	public static class PersistentTechnicalConfigAssignment extends PersistentAssignment implements DefaultObjectGraphMember {

		private PersistentMap<Long, PersistentAssignmentTechnicalConfig> technicalConfigMap;
		private static int technicalConfigMapIndex = 0;
		private static int technicalConfigFieldCount = 1;

		/**
		 * creates a new persistent technical config assignment
		 * @param assignmentTableOID
		 * @param sourceName
		 * @param target
		 */
		public PersistentTechnicalConfigAssignment(long assignmentTableOID, String sourceName, String sourceType,
                Identifiable target, AssignmentType assignmentType) {
            super(assignmentTableOID, sourceName,sourceType, target, assignmentType);
			final Transaction t = Transaction.current();
			// Installs an empty map before any get, put or iteration is done on it.
			writeTechnicalConfigMap(new PersistentHashMap<Long, PersistentAssignmentTechnicalConfig>(), technicalConfigMapIndex, t);
		}

		/**
		 * restores a technical config assignment from xml
		 * @param assignmentTableOID
		 * @param xmlObjectNode
		 */
		public PersistentTechnicalConfigAssignment(long assignmentTableOID, LNElement xmlObjectNode, AssignmentType assignmentType) {
			super(assignmentTableOID, xmlObjectNode, assignmentType);
			final Transaction t = Transaction.current();
			//init the technical config map
			writeTechnicalConfigMap(new PersistentHashMap<Long, PersistentAssignmentTechnicalConfig>(), technicalConfigMapIndex, t);
			//load the technical configs
			loadTechnicalConfigs(xmlObjectNode);
		}

		/**
		 * returns the technical config stored for the given susa parser key
		 * @param susaParserKey
		 */
		public PersistentAssignmentTechnicalConfig getTechnicalConfig(long susaParserKey) {
			final Transaction t = Transaction.current();
			// The long key is autoboxed to Long for the lookup.
			return ((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).get(susaParserKey);
		}
		
		public void setTechnicalConfig(long susaParserKey, PersistentAssignmentTechnicalConfig technicalConfig) {
			final Transaction t = Transaction.current();
			// A null config removes the key instead of storing null, so passing null clears the
			// entry for that parser.
			if(technicalConfig != null)
				((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).put(susaParserKey, technicalConfig);
			else
				((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).remove(susaParserKey);
		}

		@Override
        protected LNElement getXMLElement(String tagName) {
			final Transaction t = Transaction.current();
			LNElement rootElement = super.getXMLElement(tagName);

			//write all technical configs
			for(Map.Entry<Long, PersistentAssignmentTechnicalConfig> entry : ((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).entrySet()) {
				Long susaParserKey = entry.getKey();
				PersistentAssignmentTechnicalConfig technicalConfig = entry.getValue();
				LNElement technicalConfigElement = technicalConfig.getXMLElement("TechnicalConfig");
				technicalConfigElement.setAttribute("susaParserOID",  XMLUtil.toString(susaParserKey.longValue()));
				rootElement.addChild(technicalConfigElement);
			}

			return rootElement;
		}
		
		/**
		 * The inverse of getXMLElement: each TechnicalConfig child is parsed into a config and
		 * stored under its susaParserOID. A node without such children leaves the map empty.
		 */
		private void loadTechnicalConfigs(LNElement xmlObjectNode) {
			final Transaction t = Transaction.current();
			List<LNElement> technicalConfigElements = (List<LNElement>) (List) xmlObjectNode.getChildren("TechnicalConfig");
			for(LNElement technicalConfigElement : technicalConfigElements) {
				PersistentAssignmentTechnicalConfig technicalConfig = new PersistentAssignmentTechnicalConfig(technicalConfigElement);
				long susaParserKey = XMLUtil.getLong(technicalConfigElement, "susaParserOID");
				((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).put(susaParserKey, technicalConfig);
			}			
		}
		
		/**
		 * Copies every entry into the container, converting each persistent config into a
		 * TechnicalConfig with createTechnicalConfig.
		 */
		protected void fillAllTechnicalConfigs(AssignmentTableContainer.TechnicalConfigAssignment technicalConfigAssignment) {
			final Transaction t = Transaction.current();
			for(Map.Entry<Long, PersistentAssignmentTechnicalConfig> entry : ((PersistentMap<Long, PersistentAssignmentTechnicalConfig>) readTechnicalConfigMap(technicalConfigMapIndex, t)).entrySet()) {
				Long susaParserKey = entry.getKey();
				PersistentAssignmentTechnicalConfig technicalConfig = entry.getValue();
				technicalConfigAssignment.setTechnicalConfig(susaParserKey, technicalConfig.createTechnicalConfig());
			}
		}

		@Override
		public Object _ln_getFieldValue(int index) {
			// Indices below 5 belong to PersistentAssignment. Otherwise 5 is subtracted: index 5
			// becomes case 0, the map, and index 6 becomes case 1, which throws.
			if (index < 5) {
				return super._ln_getFieldValue(index);
			}
			switch (index - 5) {
				case 0:
					return technicalConfigMap;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public void _ln_setFieldValue(int index, Object value) {
			if (index < 5) {
				super._ln_setFieldValue(index, value);
				return;
			}
			switch (index - 5) {
				case 0:
					technicalConfigMap = (PersistentMap<Long, PersistentAssignmentTechnicalConfig>) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			// The five inherited fields plus technicalConfigMap.
			return 6;
		}

		@Override
		public String _ln_getFieldName(int index) {
			if (index < 5) {
				return super._ln_getFieldName(index);
			}
			switch (index - 5) {
				case 0:
					return "technicalConfigMap";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public boolean _ln_isSwappedField(int index) {
			if (index < 5) {
				return super._ln_isSwappedField(index);
			}
			switch (index - 5) {
				case 0:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		// fields of this class follow the five fields of PersistentAssignment
		private Object readTechnicalConfigMap(int index, Transaction transaction) {
			// technicalConfigMapIndex 0 plus 5 gives slot 5, which follows the parent's slots 0 to
			// 4.
			return _ln_getChangeManager(transaction).getFieldValue(this, index + 5, transaction);
		}

		private void writeTechnicalConfigMap(Object value, int index, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, index + 5, value, transaction);
		}

		/**
		 * Here super._ln_getFieldCount() is PersistentAssignment's 5, so index 0 maps to swap slot
		 * 5.
		 */
		private Object readTechnicalConfigMapSwapData(int index, Transaction transaction) {
			return transaction.readSwapData(this, index + super._ln_getFieldCount());
		}

		private void writeTechnicalConfigMapSwapData(Object value, int index, Transaction transaction) {
			transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}

		public PersistentTechnicalConfigAssignment(LogConstructorElement element) {
			super(element);
		}

		public PersistentTechnicalConfigAssignment(InstanceConstructorElement element) {
			super(element);
		}
	}
	

	
}
