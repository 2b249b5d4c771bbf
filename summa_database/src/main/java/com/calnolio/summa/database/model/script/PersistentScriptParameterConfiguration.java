/*
 * Persistent object holding one transactional list of parameter wrappers, each tied to a script
 * node and its user-defined parameters. Both regular constructors create the list empty, and every
 * read goes through getField with the current transaction. updateBy rebuilds the list from a new
 * node list and keeps parameters only for nodes already present that have a matching container.
 * The other methods copy the object, export it to XML, build views or containers, or forward
 * property changes to matching wrappers. The _ln_ methods expose the single field at index 0 to
 * the persistence framework.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.PersistentUserDefinedParameterWrapper;
import com.calnolio.summa.shared.etl.fsa.ScriptParameterContainer;

import java.util.ArrayList;
import java.util.List;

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

@Persistent
public class PersistentScriptParameterConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private PersistentList<PersistentUserDefinedParameterWrapper> userDefinedParameterWrapperList;
	
	/**
	 * Slot of the wrapper list; it must equal case 0 in the _ln_ switches.
	 */
	private static int wrapperListIndex = 0;
	private static int spareIndex = wrapperListIndex + 1;
	
	public PersistentScriptParameterConfiguration() {
		super();
		
		Transaction txn = Transaction.current();
		// Setting an empty list here means every later getField returns a non-null list.
		setField(new PersistentArrayList(), wrapperListIndex, txn);
	}
	
	public PersistentScriptParameterConfiguration(LNElement xml) {
		super();
		
		Transaction txn = Transaction.current();
		setField(new PersistentArrayList(), wrapperListIndex, txn);
		
		// The list must exist before initByXMLElement appends to it, which fixes this order.
		initByXMLElement(xml);
	}

	@Override
	public LNElement getXMLElement(String nodeName) {
		Transaction txn = Transaction.current();
		
		LNElement ele = new LNElement(nodeName);
		
		// Each wrapper is written as a ScriptNode child, the element name that initByXMLElement
		// reads back.
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			ele.addChild(wrapper.getXMLElement("ScriptNode"));
		}
		
		return ele;
	}

	/**
	 * Erzeugt die Liste der Wrapper neu.
	 * @param scriptNodes die Nodes, für welche Wrapper erzeugt werden sollen.
	 * @param containerList Liste von Containern, deren Parameter für bereits vorhandene Nodes übernommen werden
	 */
	public void updateBy(List<ScriptNode> scriptNodes, List<ScriptParameterContainer> containerList) {
		Transaction txn = Transaction.current();
		
		// The new wrappers are collected separately because containsScriptNode reads the current
		// list on every pass. Clearing it early would make every node look new.
		PersistentList<PersistentUserDefinedParameterWrapper> copy = new PersistentArrayList();

		// Example: the old list holds nodes 1 and 2, the new nodes are 2 and 3, and the containers
		// cover node 2. Node 2 keeps its parameters, node 3 gets none, and node 1 is dropped.
		for(ScriptNode node : scriptNodes) {
			// Ist die ScriptNode bereits vorhanden?
			if (containsScriptNode(node.getObjectID(), (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn))) {
				// Wenn ja, wird der Wrapper mit den Parametern des passenden Containers erzeugt
				ScriptParameterContainer paramContainer = findContainer(node, containerList);
				// A known node without a matching container still gets a wrapper, only without
				// parameters.
				PersistentUserDefinedParameterWrapper currentWrapper = paramContainer == null
						? new PersistentUserDefinedParameterWrapper(node)
						: new PersistentUserDefinedParameterWrapper(node, paramContainer.getScriptParameterList());
				copy.add(currentWrapper);
			} else {
				// Wenn nein, wird ein neuer Wrapper ohne Parameter erzeugt
				PersistentUserDefinedParameterWrapper newWrapper = new PersistentUserDefinedParameterWrapper(node);
				copy.add(newWrapper);
			}
		}

		// Die wrapper-List leeren
		((PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)).clear();
		// ...und neu befüllen
		((PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)).addAll(copy);
	}
	
	public PersistentScriptParameterConfiguration createCopy() {
		Transaction txn = Transaction.current();
		
		// The no-argument constructor gives the copy its own empty list, which is then filled with
		// each wrapper's createCopy result in the same order.
		PersistentScriptParameterConfiguration paramConfigCopy = new PersistentScriptParameterConfiguration();
		
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			((PersistentList<PersistentUserDefinedParameterWrapper>) paramConfigCopy.getField(wrapperListIndex, txn)).add(wrapper.createCopy());
		}
		
		return paramConfigCopy;
	}
	
	public List<TreeDataNode> createScriptNodeViewList() {
		Transaction txn = Transaction.current();
		
		// The list is sized to the wrapper count because exactly one view is added per wrapper.
		List<TreeDataNode> scriptNodeViewList = new ArrayList<TreeDataNode>(((PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)).size());
		
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			scriptNodeViewList.add(wrapper.getScriptNode().createIdentifiableView());
		}
		
		return scriptNodeViewList;
	}
	
	public List<ScriptParameterContainer> createScriptParameterList() {
		Transaction txn = Transaction.current();
		
		List<ScriptParameterContainer> scriptParameterList = new ArrayList<ScriptParameterContainer>();
		
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			// One container per wrapper, in list order. These are the same kind of containers that
			// updateBy accepts to carry parameters over.
			scriptParameterList.add(wrapper.createContainer());
		}
		
		return scriptParameterList;
	}
	
	public List<ScriptNode> getScriptNodes() {
		Transaction txn = Transaction.current();
		
		List<ScriptNode> scriptNodeList = new ArrayList<ScriptNode>();
		
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			// Nodes come out in wrapper order, and a node appears once for each wrapper it has.
			scriptNodeList.add(wrapper.getScriptNode());
		}
		
		return scriptNodeList;
	}
	
	/**
	 * Appends without checking for an existing wrapper of the same node.
	 */
	public void addScriptNode(ScriptNode sn) {
		Transaction txn = Transaction.current();
		
		((PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)).add(new PersistentUserDefinedParameterWrapper(sn));
	}

	/**
	 * Fügt für jedes ScriptNode-Kindelement des XML-Elements einen Wrapper hinzu.
	 */
	public void initByXMLElement(LNElement xml) {
		Transaction txn = Transaction.current();
		
		// Only children named ScriptNode are read. They are appended after any existing entries
		// instead of replacing them.
		for(LNElement nodeEle : (List<LNElement>) (List) xml.getChildren("ScriptNode")) {
			((PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)).add(new PersistentUserDefinedParameterWrapper(nodeEle));
		}
	}

	/**
	 * Bei Änderung einer ScriptNode wird das Event an die Wrapper dieser ScriptNode weitergereicht.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		Transaction txn = Transaction.current();
		
		for(PersistentUserDefinedParameterWrapper wrapper : (PersistentList<PersistentUserDefinedParameterWrapper>) getField(wrapperListIndex, txn)) {
			// Die ScriptNode steckt im Owner des Events
			ScriptNode sn = (ScriptNode)evt.getOwner();
			
			// Matching uses equals, so every wrapper of that node receives the event.
			if(wrapper.getScriptNode().equals(sn)) {
				wrapper.propertyChange(evt);
			}
		}
		
	}
	
	// --- private methods ---
	/**
	 * Prueft, ob eine ScriptNode mit der uebergebenen ID in der Liste von Wrappern vorhanden ist.
	 */
	private boolean containsScriptNode(long id, List<PersistentUserDefinedParameterWrapper> wrapperList) {
		for(PersistentUserDefinedParameterWrapper wrapper : wrapperList) {
			ScriptNode current = wrapper.getScriptNode();
			// Nodes are compared by object ID, so a different instance of the same node counts as
			// present.
			if(current.getObjectID() == id) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Sucht den Container zu einer ScriptNode; null, wenn keiner vorhanden ist.
	 */
	private ScriptParameterContainer findContainer(ScriptNode node, List<ScriptParameterContainer> containerList) {
		ScriptParameterContainer retVal = null;
		
		for(ScriptParameterContainer container : containerList) {
			IdentifiableView otherView = container.getScriptNode();
			// The first container with the same object ID wins, and later ones are ignored.
			if(otherView.getObjectID() == node.getObjectID()) {
				retVal = container;
				break;
			}
		}
		
		return retVal;
	}

	/**
	 * Framework constructors delegate to the superclass and create no list here.
	 */
	public PersistentScriptParameterConfiguration(LogConstructorElement e) {
		super(e);
	}

	public PersistentScriptParameterConfiguration(InstanceConstructorElement e) {
		super(e);
	}

	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return           userDefinedParameterWrapperList;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public void _ln_setFieldValue(int fieldIndex, Object value) {
		switch (fieldIndex) {
		case 0 : userDefinedParameterWrapperList           = (ln.imdb.persistent.collections.PersistentList<PersistentUserDefinedParameterWrapper>)value;                                          return;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// One field, matching the single case in each switch.
		return 1;
	}

	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return "userDefinedParameterWrapperList";
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
		case 0 : return false;
		default : throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * Field slots start at offset 0.
	 */
	private Object getField(int index, Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
	}
	
	private void setField(Object value, int index, Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
	}

	/**
	 * Swap slots come after the superclass fields, at index plus the superclass field count.
	 */
	private Object readSwap(int index, Transaction txn) {
		return txn.readSwapData(this, index + super._ln_getFieldCount());
	}

	private void writeSwap(Object value, int index, Transaction txn) {
		txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
	}

}
