/*
 * Stores a persistent map from element id to dimension string for one pair of workspace and report
 * object ids. The public constructor builds the map from a caller's map. The package-private XML
 * constructor and toXMLElement read and write the same layout: a DrillDown element with
 * workspaceOid and webReportOid attributes and one Dimension child per map entry. The _ln_ methods
 * expose the three fields by index 0 to 2 to the persistence framework.
 */
package com.calnolio.summa.database.model.webclient.settings;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public class PersistentDrillDown extends DefaultPersistentObject
implements DefaultObjectGraphMember {
	/**
	 * Element name used by toXMLElement; being static, it is shared by all instances.
	 */
	static String elementName = "DrillDown";
	private long workspaceOid;
	private long webReportOid;
	private PersistentMap<String, String> drillDowns;

    /**
     * Builds a new PersistentHashMap from the given map instead of keeping the caller's map as the
     * field.
     */
    public PersistentDrillDown(long workspaceOid, long webReportOid, Map<String, String> drillDowns) {
        super();
		this.workspaceOid = workspaceOid;
		this.webReportOid = webReportOid;
		this.drillDowns = new PersistentHashMap<>(drillDowns);
    }

	PersistentDrillDown(@NotNull LNElement xmlElement) {
		workspaceOid = XMLUtil.getLong(xmlElement, "workspaceOid");
		webReportOid = XMLUtil.getLong(xmlElement, "webReportOid");
		drillDowns = new PersistentHashMap<>();
		// Each Dimension child adds one entry keyed by its elementId; if two children share an
		// elementId, the later one replaces the earlier, since put overwrites.
		for (LNElement element : (List<LNElement>) (List) xmlElement.getChildren("Dimension")) {
			String dimensionElement = XMLUtil.getString(element, "elementId");
			String dimension = XMLUtil.getString(element, "dimension");
			this.drillDowns.put(dimensionElement, dimension);
		}
	}

	public long getWorkspaceOid() {
		return workspaceOid;
	}

	public long getWebReportOid() {
		return webReportOid;
	}
	
	/**
	 * Returns the stored persistent map itself, not a copy.
	 */
	public Map<String, String> getDrillDowns() {
		return drillDowns;
	}

	/**
	 * Child order follows the map's iteration order, not the order entries were added or read, so
	 * a round trip keeps the entries but not necessarily their order.
	 */
	LNElement toXMLElement() {
        LNElement xmlElement = new LNElement(elementName);
        xmlElement.setAttribute("workspaceOid", XMLUtil.toString(workspaceOid));
        xmlElement.setAttribute("webReportOid", XMLUtil.toString(webReportOid));
        // The double cast types the entry set for the loop without a check.
        for (Map.Entry<String, String> elementDim : (Set<Map.Entry<String, String>>) (Set) drillDowns.entrySet()) {
        	LNElement dimEl = new LNElement("Dimension");
            dimEl.setAttribute("elementId", XMLUtil.toString(elementDim.getKey()));
            dimEl.setAttribute("dimension", XMLUtil.toString(elementDim.getValue()));
            xmlElement.addChild(dimEl);
		}
        return xmlElement;
    }

//Persistent object internal code
private static int indexWorkspaceOid = 0;

private static int indexWebReportOid = 1;

private static int indexDrillDowns = 2;

/**
 * Field count returned by _ln_getFieldCount: indexes 0 to 2 give 3.
 */
private static int indexEnd = 3;

public Object _ln_getFieldValue(int fieldIndex) {
    try {    	
    	switch(fieldIndex) {
    	case 0:
    		return workspaceOid;
    	case 1:
    		return webReportOid;
    	case 2:
    		return drillDowns;
    	default:
    		throw new IllegalStateException("wrong index: " + fieldIndex);
    	}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * The long casts unbox, so indexes 0 and 1 need a Long, and a null there throws
 * NullPointerException.
 */
public void _ln_setFieldValue(int fieldIndex, Object value) {    
    try {    
    	switch(fieldIndex) {
    	case 0:
    		workspaceOid = (long)value;
    		break;
    	case 1:
    		webReportOid = (long)value;
    		break;
    	case 2:
    		drillDowns = (PersistentMap<String, String>)value;
    		break;
    	default:
    		throw new IllegalStateException("wrong index: " + fieldIndex);
    	}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

@Override
public int _ln_getFieldCount() {
    return indexEnd;
}

public String _ln_getFieldName(int fieldIndex) {
    try {
		switch(fieldIndex) {
		case 0:
			return "workspaceOid";
		case 1:
			return "webReportOid";
		case 2:
			return "drillDowns";
		default:
		    throw new IllegalStateException("wrong index: " + fieldIndex); 
		}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * All three indexes answer false, so no field uses swap data.
 */
public boolean _ln_isSwappedField(int fieldIndex) {
    try {
		switch(fieldIndex) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		default:
		    throw new IllegalStateException("wrong index: " + fieldIndex); 
		}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

private Object readField(int fieldIndex, Transaction txn) {
    return _ln_getChangeManager(txn).getFieldValue(this, fieldIndex, txn);
}

private void writeField(Object value, int fieldIndex,  Transaction txn) {
    _ln_getChangeManager(txn).setFieldValue(this, fieldIndex, value, txn);
}

/**
 * The swap slot is the field index plus the superclass's field count: with a count of 5, index 1
 * would use slot 6.
 */
private Object readSwapField(int fieldIndex, Transaction txn) {
    return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
}

private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
    txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
}

// Constructors used by the persistence framework.
public PersistentDrillDown(LogConstructorElement lce) { super(lce); } 

public PersistentDrillDown(InstanceConstructorElement ice) { super(ice); }

/**
 * Returns its argument unchanged, so each catch rethrows the original exception.
 */
private static IllegalStateException checkManaged(IllegalStateException ex) {
    return ex;
}
}
