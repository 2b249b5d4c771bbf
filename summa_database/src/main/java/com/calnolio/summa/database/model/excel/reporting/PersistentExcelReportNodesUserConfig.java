/*
 * Stores per-node Excel report settings as transactional persistent objects and converts them to
 * and from the shared ExcelReportNodesUserConfig container and an LNElement XML tree. The outer
 * object holds a set of PersistentNodeConfig entries, one built per node OID. Each entry keeps the
 * open and overwrite flags, a file name and a map from PersistentPlaceholderKey to a stored value.
 * Values come in as identifiable views, kept as their object ID, or as periods. On export, an ID
 * becomes a view again only while the identifiable can still be found; otherwise the value is
 * dropped. Fields are read and written through the current Transaction's change manager, and the
 * _ln_ methods expose them by index to the persistence framework.
 */
package com.calnolio.summa.database.model.excel.reporting;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.SimplePersistentObject;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.sarah.database.model.util.LongPersistentObject;
import com.calnolio.sarah.database.model.util.PersistentPeriod;
import com.calnolio.sarah.database.model.util.PlainPersistentObject;
import com.calnolio.summa.shared.container.excel.ExcelReportNodesUserConfig;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Persistent implementation of {@link ExcelReportNodesUserConfig}.
 */
@Persistent
public class PersistentExcelReportNodesUserConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {
	/**
	 * Outside the _ln_ accessors, this class reaches the set only through getField and setField at
	 * nodeConfigSetIndex.
	 */
	private PersistentSet<PersistentNodeConfig> nodeConfigSet;
	
	/**
	 * The empty set must be installed before importConfig runs, because importConfig fetches it
	 * through getField and adds to it.
	 */
	public PersistentExcelReportNodesUserConfig(ExcelReportNodesUserConfig xr) {
		Transaction transaction = Transaction.current();
		setField(new PersistentHashSet<>(), nodeConfigSetIndex, transaction);
		importConfig(xr);
	}
	
	public PersistentExcelReportNodesUserConfig(LNElement xml) {
		Transaction transaction = Transaction.current();
		setField(new PersistentHashSet<>(), nodeConfigSetIndex, transaction);
		importXML(xml);
	}
	
	/**
	 * Adds one PersistentNodeConfig for each OID the container reports; an empty OID set leaves
	 * the stored set empty.
	 */
	private void importConfig(ExcelReportNodesUserConfig xr) {
		Transaction transaction = Transaction.current();
		for (Long nodeOID : xr.getNodeOIDSet()) {
			((PersistentSet<PersistentNodeConfig>) getField(nodeConfigSetIndex, transaction)).add(new PersistentNodeConfig(xr, nodeOID));
		}
	}
	
	/**
	 * Builds a fresh container and lets each node entry write its flags, file name and placeholder
	 * values into it under that entry's own node OID.
	 */
	public ExcelReportNodesUserConfig makeSerializable() {
		Transaction transaction = Transaction.current();
		ExcelReportNodesUserConfig result = new ExcelReportNodesUserConfig();
		for (PersistentNodeConfig nodeConf : (PersistentSet<PersistentNodeConfig>) getField(nodeConfigSetIndex, transaction)) {
			nodeConf.exportTo(result);
		}
		return result;
	}
	
	/**
	 * Returns a non-persistent LNElement instance representing the persistent object.
	 * The provided name can be used as tag name and LNElement object name, e.g. "ExcelReportNodesUserConfig".
	 * If a persistent object references other persistent objects, the method getXMLElement should be called
	 * for each referenced object.
	 * @param name Name to be used as tag and object name in the LNElement representation
	 * @return LNElement instance representing the persistent object
	 */
	@Override
	public LNElement getXMLElement(String name) {
		Transaction transaction = Transaction.current();
		// Each node entry becomes a NodeConfig child, which is the tag importXML reads, so the
		// output can be fed back through the LNElement constructor.
		LNElement elem = new LNElement(name); 
		for (PersistentNodeConfig nodeConf : (PersistentSet<PersistentNodeConfig>) getField(nodeConfigSetIndex, transaction)) {
			elem.addChild(nodeConf.createXMLElement("NodeConfig"));
		}
		return elem;
	}
	
	/**
	 * Only NodeConfig children are read; other children of the element are ignored.
	 */
	private void importXML(LNElement xml) {
		Transaction transaction = Transaction.current();
		for (LNElement nodeConfElem : xml.getChildren("NodeConfig")) {
			((PersistentSet<PersistentNodeConfig>) getField(nodeConfigSetIndex, transaction)).add(new PersistentNodeConfig(nodeConfElem));
		}
	}
	
	/**
	 * Settings for one report node. A placeholder value is held in a SimplePersistentObject: a
	 * LongPersistentObject with an identifiable's object ID, or a PlainPersistentObject with a
	 * PersistentPeriod.
	 */
	@Persistent
	public static class PersistentNodeConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {
		private long nodeOID;
		private boolean isOpenFile;
		private boolean isOverwriteFile;
		private String fileName;
		private PersistentMap<PersistentPlaceholderKey, SimplePersistentObject> dataMap;
		
		/**
		 * Copies one node's settings from the container. A value that toPersistentValue maps to
		 * null (a null value or an identifiable that can no longer be found) is skipped, so its
		 * key is absent from dataMap. A value that is neither a view nor a Period throws
		 * ClassCastException.
		 */
		private PersistentNodeConfig(ExcelReportNodesUserConfig xr, long nodeOID) {
			Transaction transaction = Transaction.current();
			// dataMap must exist before the loop below puts into it via getField.
			setField(new PersistentHashMap<>(), dataMapIndex, transaction);
			setField(xr.isOpenFile(nodeOID), isOpenFileIndex, transaction);
			setField(xr.isOverwriteFile(nodeOID), isOverwriteFileIndex, transaction);
			setField(xr.getFileName(nodeOID), fileNameIndex, transaction);
			setField(nodeOID, nodeOIDIndex, transaction);
			for (ExcelReportingPlaceholderKey key : xr.getPlaceholderKeySet(nodeOID)) {
				Object xrVal = xr.getValue(nodeOID, key);
				SimplePersistentObject persVal = toPersistentValue(xrVal);
				if (persVal != null) {
					PersistentPlaceholderKey persKey = new PersistentPlaceholderKey(key);
					((PersistentMap<PersistentPlaceholderKey, SimplePersistentObject>) getField(dataMapIndex, transaction)).put(persKey, persVal);
				}
			}
		}
		
		/**
		 * Rebuilds an entry from a NodeConfig element written by createXMLElement; the map is
		 * installed first because importXML fills it.
		 */
		private PersistentNodeConfig(LNElement xml) {
			Transaction transaction = Transaction.current();
			setField(new PersistentHashMap<>(), dataMapIndex, transaction);
			importXML(xml);
		}
		
		/**
		 * Stored IDs whose identifiable is gone come back as null from toSerializableValue and are
		 * left out, so the container only receives values that still resolve.
		 */
		private void exportTo(ExcelReportNodesUserConfig xr) {
			Transaction transaction = Transaction.current();
			xr.setOpenFile((Long) getField(nodeOIDIndex, transaction), (Boolean) getField(isOpenFileIndex, transaction));
			xr.setOverwriteFile((Long) getField(nodeOIDIndex, transaction), (Boolean) getField(isOverwriteFileIndex, transaction));
			xr.setFileName((Long) getField(nodeOIDIndex, transaction), (String) getField(fileNameIndex, transaction));
			for (Map.Entry<PersistentPlaceholderKey, SimplePersistentObject> entry : dataMap.entrySet()) {
				ExcelReportingPlaceholderKey key = entry.getKey().createContainer();
				Object xrVal = entry.getValue().getValue();
				xrVal = toSerializableValue(xrVal);
				if (xrVal != null) {
					xr.putValue((Long) getField(nodeOIDIndex, transaction), key, xrVal);
				}
			}
		}
		
		/**
		 * Returns a non-persistent LNElement instance representing the persistent object.
		 * The provided name can be used as tag name and LNElement object name, e.g. "ExcelReportNodesUserConfig".
		 * If a persistent object references other persistent objects, the method getXMLElement should be called
		 * for each referenced object.
		 * @param name Name to be used as tag and object name in the LNElement representation
		 * @return LNElement instance representing the persistent object
		 */
		private LNElement createXMLElement(String name) {
			Transaction transaction = Transaction.current();
			LNElement elem = new LNElement(name); 
			// The four scalar settings go out as attributes with the same names importXML reads
			// back.
			elem.setAttribute("isOpenFile", XMLUtil.toString(((Boolean) getField(isOpenFileIndex, transaction)).booleanValue()));
			elem.setAttribute("isOverwriteFile", XMLUtil.toString(((Boolean) getField(isOverwriteFileIndex, transaction)).booleanValue()));
			elem.setAttribute("fileName", XMLUtil.toString((String) getField(fileNameIndex, transaction)));
			elem.setAttribute("nodeOID", XMLUtil.toString(((Long) getField(nodeOIDIndex, transaction)).longValue()));
			for (Map.Entry<PersistentPlaceholderKey, SimplePersistentObject> entry : dataMap.entrySet()) {
				LNElement entryElem = new LNElement("Entry");
				entryElem.addChild(entry.getKey().getXMLElement("PlaceholderKey"));
				// isAdded decides whether this Entry is kept. An ID entry survives only while its
				// identifiable exists, a null value is dropped, and string and period values are
				// always kept.
				boolean isAdded = true;
				Object persVal = entry.getValue().getValue();
				// For example, a stored Long 42 gets valueOID="42" and is emitted only if
				// identifiableExists(42) returns true.
				if (persVal instanceof Long) {
					long oid = (long) persVal;
					entryElem.setAttribute("valueOID", XMLUtil.toString(oid));
					isAdded = PersistentExcelReportNodesUserConfig.identifiableExists(oid);
				} else if (persVal instanceof String) {
					entryElem.setAttribute("valueString", (String) persVal);
					isAdded = true;
				} else if (persVal instanceof PersistentPeriod) {
					PersistentPeriod persPeriod = (PersistentPeriod) persVal;
					// The period is turned into a serializable Period and then into its persistent
					// string form, which importXML hands back to PeriodFactory.createPeriod.
					entryElem.setAttribute("valueString", persPeriod.makeSerializable().makePersistent());
					isAdded = true;
				} else if (persVal == null) {
					isAdded = false;
				} else {
					// Any other stored type aborts the whole XML export.
					throw new IllegalStateException("unknown class: " + persVal.getClass().getName());
				}
				if (isAdded) {
					elem.addChild(entryElem);
				}
			}
			return elem;
		}
		
		/**
		 * Missing isOpenFile and isOverwriteFile attributes are passed true and false as defaults.
		 */
		private void importXML(LNElement xml) {
			Transaction transaction = Transaction.current();
			setField(XMLUtil.getBoolean(xml, "isOpenFile", true), isOpenFileIndex, transaction);
			setField(XMLUtil.getBoolean(xml, "isOverwriteFile", false), isOverwriteFileIndex, transaction);
			setField(XMLUtil.getString(xml, "fileName"), fileNameIndex, transaction);
			setField(XMLUtil.getLong(xml, "nodeOID"), nodeOIDIndex, transaction);
			for (LNElement entryElem : xml.getChildren("Entry")) {
				PersistentPlaceholderKey key = new PersistentPlaceholderKey(entryElem.getChild("PlaceholderKey"));
				SimplePersistentObject persVal;
				// A valueOID entry is restored as a plain object ID without checking that the
				// identifiable exists; that check happens when exporting.
				if (XMLUtil.containsAttribute(entryElem, "valueOID")) {
					persVal = new LongPersistentObject(XMLUtil.getLong(entryElem, "valueOID"));
				} else {
					String objRep;
					// Without valueOID the entry is always treated as a period. Its text comes
					// from the valueString attribute, or failing that from the
					// objectRepresentation attribute of a Value child.
					if (XMLUtil.containsAttribute(entryElem, "valueString")) {
						objRep = XMLUtil.getString(entryElem, "valueString");
					} else {
						LNElement valElem = entryElem.getChild("Value");
						objRep = XMLUtil.getString(valElem, "objectRepresentation");
					}
					Period period = PeriodFactory.createPeriod(objRep);
					persVal = new PlainPersistentObject(new PersistentPeriod(period));
				}
				((PersistentMap<PersistentPlaceholderKey, SimplePersistentObject>) getField(dataMapIndex, transaction)).put(key, persVal);
			}
		}

		/**
		 * These indices are used with getField and setField. Each one must match the case of the
		 * same number in the _ln_ switches below and stay below the count of 5.
		 */
		private static final int nodeOIDIndex = 0;
		private static final int isOpenFileIndex = 1;
		private static final int isOverwriteFileIndex = 2;
		private static final int fileNameIndex = 3;
		private static final int dataMapIndex = 4;

		public Object _ln_getFieldValue(int index) {
			switch (index) {
				case 0:
					return nodeOID;
				case 1:
					return isOpenFile;
				case 2:
					return isOverwriteFile;
				case 3:
					return fileName;
				case 4:
					return dataMap;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		public void _ln_setFieldValue(int index, Object value) {
			switch (index) {
				case 0:
					nodeOID = (Long) value;
					return;
				case 1:
					isOpenFile = (Boolean) value;
					return;
				case 2:
					isOverwriteFile = (Boolean) value;
					return;
				case 3:
					fileName = (String) value;
					return;
				case 4:
					dataMap = (PersistentMap<PersistentPlaceholderKey, SimplePersistentObject>) value;
					return;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		@Override
		public int _ln_getFieldCount() {
			return 5;
		}

		public String _ln_getFieldName(int index) {
			switch (index) {
				case 0:
					return "nodeOID";
				case 1:
					return "isOpenFile";
				case 2:
					return "isOverwriteFile";
				case 3:
					return "fileName";
				case 4:
					return "dataMap";
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		/**
		 * No field of this entry is stored as swap data.
		 */
		public boolean _ln_isSwappedField(int index) {
			switch (index) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					return false;
				default:
					throw new IllegalStateException("wrong index: " + index);
			}
		}

		// field values are read and written through the change manager of the transaction
		private Object getField(int index, Transaction transaction) {
			return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
		}

		private void setField(Object value, int index, Transaction transaction) {
			_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
		}

		/**
		 * Swap slots are numbered after the superclass's fields, so index 0 here maps to slot
		 * super._ln_getFieldCount().
		 */
		private Object readSwapField(int index, Transaction transaction) {
			return transaction.readSwapData(this, index + super._ln_getFieldCount());
		}

		private void writeSwapField(Object value, int index, Transaction transaction) {
			transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
		}

		/**
		 * These constructors hand the element to the superclass and set no fields themselves,
		 * unlike the import constructors above.
		 */
		public PersistentNodeConfig(LogConstructorElement element) {
			super(element);
		}

		public PersistentNodeConfig(InstanceConstructorElement element) {
			super(element);
		}
	}

	
	/**
	 * This is the outer object's only field index and matches case 0 in the _ln_ switches below.
	 */
	private static final int nodeConfigSetIndex = 0;
	
	
	/**
	 * Maps a container value to its stored form. Null stays null. An IdentifiableView becomes its
	 * object ID only if the identifiable exists, else null so the caller drops it. A Period is
	 * wrapped as a PersistentPeriod, and anything else throws ClassCastException.
	 */
	private static SimplePersistentObject toPersistentValue(Object value) {
		SimplePersistentObject result;
		if (value == null) {
			result = null;
		} else if (value instanceof IdentifiableView) {
			long oid = ((IdentifiableView) value).getObjectID();
			if (identifiableExists(oid)) {
				result = new LongPersistentObject(oid);
			} else {
				result = null;
			}
		} else if (value instanceof Period) {
			Period period = (Period) value;
			result = new PlainPersistentObject(new PersistentPeriod(period));
		} else {
			throw new ClassCastException(value.getClass().getName());
		}
		return result;
	}
	
	/**
	 * Reverses toPersistentValue on the unwrapped stored value. A Long ID resolves to a new
	 * identifiable view, or to null if it is no longer found. A PersistentPeriod becomes its
	 * serializable period, null stays null, and other types throw ClassCastException.
	 */
	private static Object toSerializableValue(Object value) {
		Object result;
		if (value == null) {
			result = null;
		} else if (value instanceof Long) {
			long oid = (long) value; 
			try {
				result = IdentifiableManager.current().getIdentifiable(oid).createIdentifiableView();
			} catch (IdentifiableNotFoundException ex) {
				result = null;
			}
			
		} else if (value instanceof PersistentPeriod) {
			PersistentPeriod persPeriod = (PersistentPeriod) value;
			result = persPeriod.makeSerializable();
		} else {
			throw new ClassCastException(value.getClass().getName());
		}
		return result;
	}
	
	/**
	 * Existence is tested by looking the identifiable up and treating
	 * IdentifiableNotFoundException as absent; the object found is discarded.
	 */
	private static boolean identifiableExists(long oid) {
		try {
			IdentifiableManager.current().getIdentifiable(oid);
			return true;
		} catch (IdentifiableNotFoundException e) {
			return false;
		}
	}

	/**
	 * Gives index-based access for the persistence framework: index 0 is nodeConfigSet, and any
	 * other index throws.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return nodeConfigSet;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				nodeConfigSet = (PersistentSet<PersistentNodeConfig>) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 1;
	}

	public String _ln_getFieldName(int index) {
		switch (index) {
			case 0:
				return "nodeConfigSet";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0:
				return false;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	// field values are read and written through the change manager of the transaction
	private Object getField(int index, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, index, transaction);
	}

	private void setField(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index, value, transaction);
	}

	private Object readSwapField(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * These constructors pass the element to the superclass and create no empty set, unlike the
	 * two conversion constructors.
	 */
	public PersistentExcelReportNodesUserConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentExcelReportNodesUserConfig(InstanceConstructorElement element) {
		super(element);
	}
}
