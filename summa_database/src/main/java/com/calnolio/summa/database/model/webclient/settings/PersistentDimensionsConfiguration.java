/*
 * Keeps one user's saved report dimension choices as two ordered persistent lists of
 * PersistentDimensions, called master and compare. It is built either from a SessionUser, whose id
 * is resolved to a User through IdentifiableManager, or from an XML element made by
 * createXMLElement. Both paths end by calling fireListenerModified. It also listens to its user:
 * register hands the user to the helper, and when that user is killed, subjectKilled removes the
 * entry keyed by createPersistenceKey from the web client settings and fires its own killed event.
 * The _ln_ methods expose its three fields by index 0 to 2.
 */
package com.calnolio.summa.database.model.webclient.settings;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.summa.database.model.webclient.WebClientSessionSubModelRoot;
import com.calnolio.user.database.model.User;
import com.calnolio.user.shared.misc.SessionUser;

import java.util.List;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public class PersistentDimensionsConfiguration extends DefaultPersistentObject
implements PersistentSettings, PersistentListener, DefaultObjectGraphMember {
	/**
	 * Settings id for this type; getSettingsId returns the same number as a literal, not this
	 * field, so changing one leaves the other as it is.
	 */
	public static int SETTINGS_ID = 6211;

	private User user;
	private PersistentList<PersistentDimensions> masterDimensions;
	private PersistentList<PersistentDimensions> compareDimensions;

	/**
	 * Both lists start empty and the SessionUser is turned into a stored User by its object id;
	 * the modified event fires only after every field is set.
	 */
	public PersistentDimensionsConfiguration(@NotNull SessionUser user) {
        masterDimensions = new PersistentArrayList<>();
        compareDimensions = new PersistentArrayList<>();
        this.user = (User) IdentifiableManager.current().getIdentifiableThrowRuntimeException(user.getObjectID());
        fireListenerModified();
    }
    
    /**
     * Reads the user id from the user attribute and builds one PersistentDimensions per
     * MasterDimensions or CompareDimensions child, keeping document order within each list.
     */
    PersistentDimensionsConfiguration(@NotNull LNElement xmlElement) {
        masterDimensions = new PersistentArrayList<>();
        compareDimensions = new PersistentArrayList<>();
    	user = (User) IdentifiableManager.current()
        		.getIdentifiableThrowRuntimeException(XMLUtil.getLong(xmlElement, "user"));
    	
        // The double cast turns the returned list into a List<LNElement> without a check; a child
        // of another type would fail with ClassCastException inside this loop.
        for (LNElement element : (List<LNElement>) (List) xmlElement.getChildren("MasterDimensions")) {
        	masterDimensions.add(new PersistentDimensions(element));
        }
        
        for (LNElement element : (List<LNElement>) (List) xmlElement.getChildren("CompareDimensions")) {
        	compareDimensions.add(new PersistentDimensions(element));
        }
        fireListenerModified();
    }
    
    @NotNull
    public static String createPersistenceKey(long userObjectId) {
        return "PersistentDimensionsConfiguration_" + userObjectId;
    }

    @Override
    public void register(@NotNull ListenerRegistrationHelper registrationHelper) {
        registrationHelper.register(user);
    }
    
    /**
     * Ignores any subject other than its own user, compared with Util.equals. For its user it
     * first removes the settings entry under the key built from the user's object id, then fires
     * its own killed event.
     */
    public void subjectKilled(@NotNull PersistentListenerSubject subject) {
        if (Util.equals(user, subject)) {
            WebClientSessionSubModelRoot.current().getWebClientSettings()
                    .remove(createPersistenceKey(user.getObjectID()));
            fireListenerKilled();
        }
    }

	@NotNull
	@Override
	public LNElement createXMLElement(@NotNull String elementName) {
		// Writes the user's object id as the user attribute, then all master entries followed by
		// all compare entries; the XML constructor splits them back into the two lists by these
		// child element names.
		LNElement rootElement = new LNElement(elementName);
        rootElement.setAttribute("user", XMLUtil.toString(user.getObjectID()));
        for (PersistentDimensions element : this.masterDimensions) {
        	rootElement.addChild(element.toXMLElement("MasterDimensions"));
        }
        for (PersistentDimensions element : this.compareDimensions) {
        	rootElement.addChild(element.toXMLElement("CompareDimensions"));
        }
        return rootElement;
	}

	@Override
	public int getSettingsId() {
		return 6211;
	}
	
	/**
	 * Appends a new entry at the end of the master list with no duplicate check, so the same
	 * values can be added more than once.
	 */
	public void addMasterDimension(long webReportOid, long dataLevelOid, long adjustmentLevelOid, long reportingUnitOid,
			long partnerOid, long displayCurrencyOid, long transactionCurrencyOid, @NotNull String startDate, @NotNull String endDate,
			@Nullable String periodType, int firstMonthOfFiscalYear) {
		this.masterDimensions.add(new PersistentDimensions(webReportOid, dataLevelOid, adjustmentLevelOid,
				reportingUnitOid, partnerOid, displayCurrencyOid, transactionCurrencyOid, startDate, endDate,
				periodType, firstMonthOfFiscalYear));
	}
	
	/**
	 * Works like addMasterDimension, but appends to the compare list.
	 */
	public void addCompareDimension(long webReportOid, long dataLevelOid, long adjustmentLevelOid, long reportingUnitOid,
			long partnerOid, long displayCurrencyOid, long transactionCurrencyOid, @NotNull String startDate, @NotNull String endDate,
			@Nullable String periodType, int firstMonthOfFiscalYear) {
		this.compareDimensions.add(new PersistentDimensions(webReportOid, dataLevelOid, adjustmentLevelOid,
				reportingUnitOid, partnerOid, displayCurrencyOid, transactionCurrencyOid, startDate, endDate,
				periodType, firstMonthOfFiscalYear));
	}
	
	@NotNull
	public Iterable<@NotNull PersistentDimensions> getPersistentMasterDimensions() {
		return this.masterDimensions;
	}

	@NotNull
	public Iterable<@NotNull PersistentDimensions> getPersistentCompareDimensions() {
		return this.compareDimensions;
	}

//Persistent object internal code
private static int indexUser = 0;

private static int indexMasterDimensions = 1;

private static int indexCompareDimensions = 2;

/**
 * Field count for _ln_getFieldCount: positions 0 to 2 give 3.
 */
private static int indexEnd = 3;

public Object _ln_getFieldValue(int fieldIndex) {
    try {    	
    	switch(fieldIndex) {
    	case 0:
    		return user;
    	case 1:
    		return masterDimensions;
    	case 2:
    		return compareDimensions;
    	default:
    		throw new IllegalStateException("wrong index: " + fieldIndex);
    	}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * Sets a field by index. The list casts check only the raw PersistentList type, so a list of
 * another element type is accepted here and fails only where an element is used as
 * PersistentDimensions.
 */
public void _ln_setFieldValue(int fieldIndex, Object value) {    
    try {    
    	switch(fieldIndex) {
    	case 0:
    		user = (User)value;
    		break;
    	case 1:
    		masterDimensions = (PersistentList<PersistentDimensions>)value;
    		break;
    	case 2:
    		compareDimensions = (PersistentList<PersistentDimensions>)value;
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
			return "user";
		case 1:
			return "masterDimensions";
		case 2:
			return "compareDimensions";
		default:
		    throw new IllegalStateException("wrong index: " + fieldIndex); 
		}
    } catch (IllegalStateException ex) {
        throw checkManaged(ex);
    }
}

/**
 * All three indexes answer false, so no field here uses the swap-data helpers.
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
 * The swap slot is the field index shifted past the superclass's field count.
 */
private Object readSwapField(int fieldIndex, Transaction txn) {
    return txn.readSwapData(this, fieldIndex + super._ln_getFieldCount());
}

private void writeSwapField(Object value, int fieldIndex, Transaction txn) {
    txn.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data)value);
}

// Constructors used by the persistence framework.
public PersistentDimensionsConfiguration(LogConstructorElement lce) { super(lce); } 

public PersistentDimensionsConfiguration(InstanceConstructorElement ice) { super(ice); }

/**
 * Hands back the exception unchanged for the catch blocks to rethrow.
 */
private static IllegalStateException checkManaged(IllegalStateException ex) {
    return ex;
}
}
