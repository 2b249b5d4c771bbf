/*
 * Models a project whose bookable state comes from a FeatureNode, persisted in the ln temporal
 * database. The node is stored as one extra field after the seven inherited from Project. Every
 * read or write of it goes through the current Transaction's change manager rather than the plain
 * Java field. fillPanelData extends the inherited panel map with booked effort in eight-hour days
 * and a German status text chosen by isClosed, which in turn depends on the node's state.
 */
package com.calnolio.adam.database.model.project;

import com.calnolio.adam.database.model.develop.FeatureNode;
import com.calnolio.adam.database.model.develop.SimpleCategoryMember;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.time.TimeUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class FeatureProject extends Project<FeatureNode> implements DefaultObjectGraphMember {

    /**
     * Code for field [featureNode].
     */
    private FeatureNode featureNode;

    /**
     * Constructor.
     */
    public FeatureProject(FeatureNode root) {
		super(root);
		// Stores the root as the feature node inside the current transaction, so a transaction
		// must be active while constructing; getFeatureNode returns this root afterwards.
		writeField(root, featureNodeIndex, Transaction.current());
	}
    
	/**
	 * Constructor
	 * 
	 * @param root
	 *            feature tree root
	 * @param xml
	 *            xml
	 */
	public FeatureProject(FeatureNode root, LNElement xml) {
		super(root, xml);
		// Same as the plain constructor: the XML only feeds the superclass, while the feature node
		// comes from the root argument.
		writeField(root, featureNodeIndex, Transaction.current());
	}


    
    
    /**
     * Fills GUI with data.
     *
     * @param data the GUI data object
     */
    @Override
    public void fillPanelData(Map<String, Object> data) {
    	// Inherited entries go in first, so the keys written below replace any entry of the same
    	// name put there by Project.
    	super.fillPanelData(data);
    	
        data.put("limitedTimeReport", getLimitedTimeReport());
        // Computed fresh on each call from the current assignments rather than cached.
        data.put("ist", computeIst());
        
        UIText status;
        // The wording follows isClosed, so a node without a state shows the text saying times can
        // be booked.
        if(isClosed()) {
        	status = UIText.DE("Das Projekt ist beendet.");
        } else {
        	status = UIText.DE("Auf dem Projekt können Zeiten erfasst werden.");
        }
        data.put("status", status);
        // Always false for this project type.
        data.put("isDevProject", Boolean.FALSE);
    }

    @Override
	public void setPanelData(Map<String, Object> data) {
		super.setPanelData(data);
	}
    
    @Override
    public boolean isClosed() {
    	boolean result = false;
    	// A node without a state is treated as open, so booking stays allowed until a state is
    	// set.
    	if(this.getFeatureNode().getState() == null) {
    		result=false;
    	} else {
    		// Closed exactly when the node's state does not allow booking.
    		result = !this.getFeatureNode().getState().isBookable();
    	}
    	return result;
    }
	
    public double getIst() {
    	return computeIst();
    }
    
    /**
     * Method used to get FeatureNode instance for dedicated Project
     * 
     * @return: FeatureNode instance
     */	
    public FeatureNode getFeatureNode() {
    	// Resolved through the transaction, so the value depends on the current transaction rather
    	// than on the cached featureNode field.
    	return (FeatureNode) readField(featureNodeIndex, Transaction.current());
    }
    
	@Override
	public SimpleCategoryMember getCategory() {
		// Feature projects carry no category; callers must cope with null.
		return null;
	}    
	
    
    
    /**
     * Sums the booked time of all assignments, in eight-hour days.
     */
    private double computeIst() {
    	double ist = 0.0;
        // With no assignments the loop never runs and the result is 0.0.
        Iterator<TimeReportProjectAssignment> i = getTimeReportProjectAssignments().iterator();
        while (i.hasNext()) {
            TimeReportProjectAssignment tpa = i.next();
            ist += TimeUtil.getTotalSeconds(tpa.getTime());
        }
        // Divides total seconds by 28800 (8 h × 3600 s); e.g. 36000 booked seconds give 1.25 days.
        return ist / (8.0*3600.0);
    }
    
    
    //-- LNXML LOGIC
//------------------------------------------------------------------------------

    
    
    
@Override
public LNElement getLNXMLElement(String tagName) {
	return super.getLNXMLElement(tagName);
}
    
	
	
	
	
    
    
    
    
    
    
    
    
	// ******************************************
    // *** ln: temporal database related
	// ******************************************
	private static int featureNodeIndex = 0;
	private static int unusedIndex = 1;
	
    @Override
	public Object _ln_getFieldValue(int field) {
		try {
			// Indices 0 to 6 belong to Project; the feature node sits at absolute index 7, so any
			// other index throws.
			if (field < 7) {
				return super._ln_getFieldValue(field); 
			}
			else {
				switch (field - 7) {
                    case 0: 
                        return featureNode;
                    default:
                        throw new IllegalStateException("wrong index: " + field);
                }
            }
		} catch(IllegalStateException e) { throw unwrap(e); }
	} 
	
	@Override
	public void _ln_setFieldValue(int field, Object value) {
		try {
    		if (field < 7) {
    			super._ln_setFieldValue(field, value);
    		}
    		else {
                switch (field - 7) {
                    case 0:
                        featureNode=(FeatureNode)value;
                        break;
                    default:
                        throw new IllegalStateException("wrong index: " + field);
                }
            }
		} catch(IllegalStateException e) { throw unwrap(e); }
	}	

	@Override
	public int _ln_getFieldCount() {
			// Seven inherited fields plus the feature node; must stay in step with the offset 7
			// used in the switches and in readField.
			return 8;
	}

	@Override
	public String _ln_getFieldName(int field) {
		try  {
    		if (field < 7) {
    			return super._ln_getFieldName(field); 
    		}
    		else {
                switch (field - 7) {
                    case 0:
                        return "featureNode";
                    default:
                        throw new IllegalStateException("wrong index: " + field);
                }
            }
		} catch(IllegalStateException e) { throw unwrap(e); }
	}

	@Override
	public boolean _ln_isSwappedField(int field) {
		try  {
    		if (field < 7) {
    			return super._ln_isSwappedField(field); 
    		}
    		else {
                switch (field - 7) {
                    case 0:
                        return false;
                    default:
                        throw new IllegalStateException("wrong index: " + field);
                }
            }
		} catch(IllegalStateException e) { throw unwrap(e); }
	} 
	
	/**
	 * Reads a field
	 */
	private Object readField(int index, Transaction t) {
	    // Adds 7 to turn the local index into the absolute field index, so featureNodeIndex 0
	    // addresses field 7.
	    return _ln_getChangeManager(t).getFieldValue(this, index + 7, t);
	}

	/**
	 * Writes a field
	 */
	private void writeField(Object value, int index, Transaction t) {
	    _ln_getChangeManager(t).setFieldValue(this, index + 7, value, t);
	}
	
	/**
	 * Reads a swap field
	 */	
	private Object readSwapField(int index, Transaction t) {
	    // Swap offsets start after the superclass field count instead of at the fixed offset used
	    // by readField.
	    return t.readSwapData(this, index + super._ln_getFieldCount());
	}
	
	/**
	 * Writes a swap field
	 */	
	private void writeSwapField(Object value, int index, Transaction t) {
	    t.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}	

	/**
	 * onstructor used by ln, don't use it.
	 */	
    public FeatureProject(LogConstructorElement log) { super(log); }
    /**
     * onstructor used by ln, don't use it.
     */    
    public FeatureProject(InstanceConstructorElement constr) { super(constr); }
    /**
     * Returns the exception unchanged, so the catch blocks rethrow the original "wrong index"
     * error.
     */
    private static IllegalStateException unwrap(IllegalStateException e) {
        return e;
    }
	
	

    

}
