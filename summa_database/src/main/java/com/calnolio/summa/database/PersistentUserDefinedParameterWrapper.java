/*
 * Keeps a script node together with a persistent list of user-defined parameter values for it and
 * keeps that list in step with the node's own parameters. Instances are built empty, from a list
 * of shared DOMParameter objects converted through ScriptUtil, from an XML element, or by the
 * persistence layer through its constructor elements. propertyChange converts, trims or empties
 * the list when a ScriptChangedKey or ScriptNodeChangedKey event arrives. createContainer and
 * getXMLElement turn the list back into shared parameters or XML, and the _ln_ methods expose the
 * two fields to the persistence layer by index 0 and 1.
 */
package com.calnolio.summa.database;

import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.etl.fsa.DOMUserDefinedParameter;
import com.calnolio.summa.database.model.script.ScriptNode;
import com.calnolio.summa.database.model.script.ScriptUtil;
import com.calnolio.summa.database.model.script.ScriptVariableHandler;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import ln.base_data.Data;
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

@Persistent
public class PersistentUserDefinedParameterWrapper extends DefaultPersistentObject implements DefaultObjectGraphMember {
    /**
     * Field index 0 in the _ln_ accessors; the XML constructor reads it back through
     * readFieldValue rather than directly.
     */
    private ScriptNode scriptNode;
    /**
     * Field index 1; the list constructor and propertyChange replace its contents with clear and
     * addAll instead of assigning a new list.
     */
    private PersistentList<DOMUserDefinedParameter> parameterList;
    
    /**
     * Constructor for transient objects
     * @param scriptNode
     */
	public PersistentUserDefinedParameterWrapper(ScriptNode scriptNode) {
		this.parameterList = new PersistentArrayList<>();
		this.scriptNode = scriptNode;
	}

     /**
     * Constructor for transient objects with parameter list
     * @param scriptNode
     * @param parameterList 
     */
	public PersistentUserDefinedParameterWrapper(ScriptNode scriptNode, List<DOMParameter> parameterList) {
		this.parameterList = new PersistentArrayList<>();
		this.scriptNode = scriptNode;
		// Null entries are skipped, and an IllegalStateException from the DOMUserDefinedParameter
		// constructor is rethrown unchanged.
		for (DOMParameter parameter : parameterList) {
			try {
				if (parameter != null) {
					this.parameterList.add(new DOMUserDefinedParameter(parameter));
				}
			} catch (IllegalStateException ex) {
				throw passThroughException(ex);
			}
		}

		//Convert parameter values to datatype of scriptNode and delete equal deviant values
		PersistentList<DOMUserDefinedParameter> list = ScriptUtil.convertDataTypeAndDeleteEqualDeviantValues(this.parameterList, scriptNode.getParameterList(), scriptNode.getObjectID(), scriptNode.getScriptNodeConfig().getModelFile(), true);
		// The contents are replaced by the converted values, which are typed against the node's
		// parameter list and have duplicate deviant values removed.
		this.parameterList.clear();
		this.parameterList.addAll(list);
	}
    
    /**
     * Constructor using an XML element
     * @param elem the XML element
     */
    public PersistentUserDefinedParameterWrapper(LNElement elem) {
        this.parameterList = new PersistentArrayList<>();
        // The node is resolved from the scriptNodeOID attribute, which getXMLElement writes only
        // when the node is non-null.
        this.scriptNode = (ScriptNode) XMLRestoreContext.getIdentifiableThrowRuntimeException(elem, "scriptNodeOID");
                
        // The instance initializer runs once, when the supplier is created, so every Parameter
        // child below gets the same handler. It reads field index 0 twice through readFieldValue
        // in the current transaction.
        Supplier<ScriptVariableHandler> supplier = new Supplier<ScriptVariableHandler>() {
            private ScriptVariableHandler handler;
            {
                Transaction txn = Transaction.current();
                handler = ScriptVariableHandler.getScriptVariableHandler(((ScriptNode) readFieldValue(scriptNodeIndex, txn)).getObjectID(), ((ScriptNode) readFieldValue(scriptNodeIndex, txn)).getScriptNodeConfig().getModelFile());
            }
            @Override
            public ScriptVariableHandler get() {
                return handler;
            }
        };
        // Only children named Parameter are read, in document order, which is the form
        // getXMLElement writes.
        List<LNElement> children = (List<LNElement>) (List) elem.getChildren("Parameter");
        for (LNElement child : children) {
            this.parameterList.add(new DOMUserDefinedParameter(child, supplier));
        }
    }
    
    public void propertyChange(PropertyChangeEvent event) {
    	if(event.getPropertyName().equals("ScriptChangedKey")){
            // For this event the owner is the node before the change, and the new value is the
            // replacement ETLProcessContainer.
            ScriptNode oldScriptNode = (ScriptNode) event.getOwner();
            ETLProcessContainer newContainer = (ETLProcessContainer) event.getNewValue();
        	
            // Values are converted against both the old and the new parameter lists only when the
            // container is used on a data source; otherwise every value is dropped.
            if(newContainer.isUsedOnDataSource()){
            	PersistentList<DOMUserDefinedParameter> newList = ScriptUtil.convertDataTypeAndDeleteEqualDeviantValues(this.parameterList, oldScriptNode.getParameterList(), newContainer.getParameterList(), this.getScriptNode().getObjectID(), this.getScriptNode().getScriptNodeConfig().getModelFile(), true, false);
            	this.parameterList.clear();
            	this.parameterList.addAll(newList);
            }else{
            	this.parameterList.clear();
            }
    	}else if (event.getPropertyName().equals("ScriptNodeChangedKey")) {
    		//delete parameters which are not part of the script anymore
    		ScriptNode scriptNode = (ScriptNode) event.getOwner();
    		// The filter compares against the owner node's current parameter list and keeps only
    		// what ScriptUtil returns.
    		List<DOMUserDefinedParameter> deleteList = ScriptUtil.deleteEqualDeviantValues(this.parameterList, scriptNode.getParameterList(), scriptNode);

    		this.parameterList.clear();
    		this.parameterList.addAll(deleteList);
    	}
    }
    
    public final ScriptNode getScriptNode() {
        return scriptNode;
    }
    
    /**
     * Looks up one script variable handler per call and converts each element in list order, so
     * the container keeps the list order.
     */
    public ScriptParameterContainer createContainer() {
        List<DOMParameter> domParameters = new ArrayList<DOMParameter>();
        ScriptVariableHandler scriptVariableHandler = ScriptVariableHandler.getScriptVariableHandler(scriptNode.getObjectID(), scriptNode.getScriptNodeConfig().getModelFile());
        for (DOMUserDefinedParameter element : this.parameterList) {
            domParameters.add(element.getDOMParameter(scriptVariableHandler));
        }
        return new ScriptParameterContainer(scriptNode.createIdentifiableView(), domParameters);
    }
    
    /**
     * The copy shares the same script node, but each parameter is a new DOMUserDefinedParameter
     * built from the original, so editing the copy's values leaves this list alone.
     */
    public PersistentUserDefinedParameterWrapper createCopy() {
        PersistentUserDefinedParameterWrapper copy = new PersistentUserDefinedParameterWrapper(this.scriptNode);
        for (DOMUserDefinedParameter element : this.parameterList) {
            copy.parameterList.add(new DOMUserDefinedParameter(element));
        }
        return copy;
    }
    
    /**
     * Writes the node's object ID as scriptNodeOID plus one Parameter child per list entry; the
     * XML constructor reads that form back.
     */
    @Override
    public LNElement getXMLElement(String propertyName) {
        LNElement elem = new LNElement(propertyName);
        try {
            if (this.scriptNode != null) {
                elem.setAttribute("scriptNodeOID", XMLUtil.toString(this.scriptNode.getObjectID()));
            }
        } catch (IllegalStateException ex) {
            throw passThroughException(ex);
        }
        for (DOMUserDefinedParameter element : this.parameterList) {
            elem.addChild(element.getXMLElement("Parameter"));
        }
        return elem;
    }
    
    //***** Start of persistence internals *****
    
    // various required PersistentObject constructor

    public PersistentUserDefinedParameterWrapper(LogConstructorElement lce) {
        // The fields are left unset here, and _ln_setFieldValue is the shown way to write them.
        super(lce);
    }

    public PersistentUserDefinedParameterWrapper(InstanceConstructorElement ice) {
        super(ice);
    }

    
    // internal persistence field access:
    
    private static int scriptNodeIndex = 0;
    /**
     * These indexes match the switch cases in the _ln_ accessors and the field count of 2;
     * spareIndex 2 lies outside that range.
     */
    private static int parameterListIndex = 1;
    private static int spareIndex = 2;
    
	/**
	 * Index 0 gives scriptNode and 1 gives parameterList; any other index throws
	 * IllegalStateException, which the catch rethrows unchanged.
	 */
	public Object _ln_getFieldValue(int index) {
		try {
			switch (index) {
			case 0: {
				return this.scriptNode;
			}
			case 1: {
				return this.parameterList;
			}
				
			default:
                throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw passThroughException(ex);
		}
	}
	
	/**
	 * The casts are unchecked against the expected types, so a value of the wrong type fails here
	 * with a ClassCastException, which this catch does not handle.
	 */
	public void _ln_setFieldValue(int index, Object value) {
		try {
			switch (index) {
			case 0: {
				this.scriptNode = (ScriptNode) value;
				break;
			}
			case 1: {
				this.parameterList = (PersistentList<DOMUserDefinedParameter>) value;
				break;
			}
				
			default:
                throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw passThroughException(ex);
		}	
	}
	
    @Override
	public int _ln_getFieldCount() {
		// Must equal the number of cases handled by the index switches below.
		return 2;
	}
	
	public String _ln_getFieldName(int index) {
		try {
			switch (index) {
			case 0: {
				return "scriptNode";
			}
			case 1: {
				return "parameterList";
			}
				
			default:
                throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw passThroughException(ex);
		}
	}
	
	/**
	 * Both fields answer false, so neither is reported as a swapped field.
	 */
	public boolean _ln_isSwappedField(int index) {
		try {
			switch (index) {
			case 0: {
				return false;
			}
			case 1: {
				return false;
			}
				
			default:
                throw new IllegalStateException("wrong index: " + index);
			}
		} catch (IllegalStateException ex) {
			throw passThroughException(ex);
		}
	}
	
    /**
     * Reads through the change manager obtained for txn instead of the Java field itself.
     */
    private Object readFieldValue(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
    }
	
    private void writeFieldValue(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
    }
	
    /**
     * Swap slots are numbered after the superclass's fields, so index 0 maps to
     * super._ln_getFieldCount().
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index+super._ln_getFieldCount());
    }
	
    private void writeSwapField(Object value, int index,
                                Transaction txn) {
        txn.writeSwapData(this, index+super._ln_getFieldCount(), (Data)value);
    }
	
    /**
     * Returns its argument so that callers can write throw passThroughException(ex) and rethrow
     * the same exception.
     */
    private static IllegalStateException passThroughException(IllegalStateException ex) {
        return ex;
    }
    

}
