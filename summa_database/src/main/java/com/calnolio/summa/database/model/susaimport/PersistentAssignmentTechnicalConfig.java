/*
 * Persists a string-to-string map of technical configuration entries in a single field that is
 * read and written through the change manager of Transaction.current(). Both creating constructors
 * first install an empty PersistentHashMap and then fill it, either from XML through loadEntries
 * or from a TechnicalConfig's key/value map. getXMLElement writes the entries as Entry children
 * with Key and Value attributes, which is the form loadEntries reads when no persistentString
 * attribute is present. createTechnicalConfig turns the stored map back into a TechnicalConfig.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.summa.shared.container.TechnicalConfig;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class PersistentAssignmentTechnicalConfig extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private PersistentHashMap<String, String> persistentMap;

	private static int persistentMapIndex = 0;
	private static int fieldCount = 1;

	/**
	 * The empty map must be written before loadEntries runs, because loadEntries reads it back and
	 * puts entries into it.
	 */
	PersistentAssignmentTechnicalConfig(LNElement xmlObjectNode) {
		super();
		final Transaction t = Transaction.current();
		writePersistentMap(new PersistentHashMap<String, String>(), persistentMapIndex, t);
		loadEntries(xmlObjectNode);
	}

	public PersistentAssignmentTechnicalConfig(TechnicalConfig technicalConfig) {
		super();
		final Transaction t = Transaction.current();
		// Installs the empty map first; the following line reads it back and copies every key and
		// value from the given config into it.
		writePersistentMap(new PersistentHashMap<String, String>(), persistentMapIndex, t);
		((PersistentHashMap) readPersistentMap(persistentMapIndex, t)).putAll(technicalConfig.getKeyAndValues());
	}

	
	@Override
	public LNElement getXMLElement(String tagName) {
		final Transaction t = Transaction.current();
			
		LNElement rootNode = new LNElement(tagName);

		String key;
		String value;
	
		// Writes one Entry child per map entry. An empty map yields a bare element with no
		// children.
		for(Map.Entry<String, String> entry : ((PersistentHashMap<String, String>) readPersistentMap(persistentMapIndex, t)).entrySet()) {
			LNElement entriesSubNode = new LNElement("Entry");
			rootNode.addChild(entriesSubNode);
			key = entry.getKey();
			value = entry.getValue();

			entriesSubNode.setAttribute("Key", XMLUtil.toString(key));
			entriesSubNode.setAttribute("Value", XMLUtil.toString(value));
		}
		return rootNode;
	}

	private void loadEntries(LNElement xmlElement) {
		final Transaction t = Transaction.current();
		// A persistentString attribute takes precedence. When it is present, it is parsed into an
		// XML element whose attributes become the entries, and any Entry children are ignored. An
		// IOException from parsing is rethrown as IllegalStateException.
		String persistentString = XMLUtil.getStringOrNull(xmlElement, "persistentString");
		if(persistentString != null) {
			try {
				LNElement helper = XMLUtil.transformStringToXMLElement(persistentString);
				((PersistentHashMap) readPersistentMap(persistentMapIndex, t)).putAll(helper.getAttributes());
			} catch (IOException ex) {
				throw new IllegalStateException(ex);
			}
		} else {
			// The fallback reads the Entry/Key/Value form that getXMLElement produces; a node
			// without Entry children leaves the map empty.
			List<LNElement> entryElements = (List<LNElement>) (List) xmlElement.getChildren("Entry");
			for(LNElement entryElement : entryElements) {
				((PersistentHashMap<String, String>) readPersistentMap(persistentMapIndex, t)).put(XMLUtil.getString(entryElement, "Key"), XMLUtil.getString(entryElement, "Value"));
			}
		}
		
	}

	public TechnicalConfig createTechnicalConfig() {
		Transaction t = Transaction.current();
		// Builds the TechnicalConfig from the map as read in the current transaction.
		return new TechnicalConfig((PersistentHashMap) readPersistentMap(persistentMapIndex, t));
	}

	/**
	 * Only index 0, the map, exists; any other index throws IllegalStateException.
	 */
	public Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0:
				return this.persistentMap;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0:
				this.persistentMap = (PersistentHashMap<String, String>) value;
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
				return "persistent";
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

	// reads the field with the given index through the change manager of the transaction
	private Object readPersistentMap(int index, Transaction transaction) {
		// The offset is 0, so persistentMapIndex 0 is slot 0.
		return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
	}

	// writes the field with the given index through the change manager of the transaction
	private void writePersistentMap(Object value, int index, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
	}

	/**
	 * Swap-data slots are offset by the superclass's field count, not by 0.
	 */
	private Object readPersistentMapSwapData(int index, Transaction transaction) {
		return transaction.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writePersistentMapSwapData(Object value, int index, Transaction transaction) {
		transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

	public PersistentAssignmentTechnicalConfig(LogConstructorElement element) {
		super(element);
	}

	public PersistentAssignmentTechnicalConfig(InstanceConstructorElement element) {
		super(element);
	}
	
}
