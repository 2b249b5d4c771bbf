/*
 * Builds a three-level state tree for display: a root folder for the subclass's state type, one
 * node per time level under it, one node per financial area under each time level, and one leaf
 * per value-dependent business event from the subclass's iterator. Subclasses supply only the
 * state type and the source of listeners; this class groups each listener by its journal's time
 * level and financial area. After all leaves are added, the time-level nodes are reordered to
 * follow the time level model's order.
 */
package com.calnolio.summa.database.model.businessevent.listener;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.state.State;
import com.calnolio.sarah.database.model.state.StateModel;
import com.calnolio.sarah.shared.state.StateFolderTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.state.FinancialAreaStateTreeDataNode;
import com.calnolio.summa.shared.container.state.SummaStateFolderTreeDataNode;
import com.calnolio.summa.shared.container.state.TimeLevelStateTreeDataNode;
import com.calnolio.summa.shared.container.state.ValueListenerStateTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

public abstract class AbstractJournalState extends DefaultPersistentObject implements State,DefaultObjectGraphMember {
	
	private static int version = 0;
	
	protected abstract StateTypeInterface getStateType();
	
	protected abstract Iterator<ValueDependentBE> getValueListenerIterator();
	
	@Override
	public final StateFolderTreeDataNode createStateTreeDataNode(com.calnolio.permission.SecurityManager permission) {
		// The root node gets the state type's position in the state model and its folder name, so
		// the subclass's state type must be known to the current state model.
		StateModel stateModel = SummaRoot.current().getStateModel();
		StateTypeInterface stateType = getStateType();
		SummaStateFolderTreeDataNode rootNode = new SummaStateFolderTreeDataNode(stateModel.getIndexOf(stateType), (NameData) stateModel.getFolderName(stateType), stateType);
		Iterator<ValueDependentBE> iterator = getValueListenerIterator();
		while (iterator.hasNext()) {
			ValueDependentBE listener = iterator.next();
			Journal journal = listener.getJournal();
			// Looking up before creating lets every listener whose journal shares a time level
			// land under the same node instead of a new one per listener.
			TreeDataNode timeLevelTreeDataNode = getOrCreateTimeLevelNode(rootNode, journal.getTimeLevel());
			TreeDataNode financialAreaTreeDataNode = getOrCreateFinancialAreaNode(timeLevelTreeDataNode, journal.getFinancialArea());
			ValueListenerStateTreeDataNode listenerNode = new ValueListenerStateTreeDataNode(listener.createIdentifiableView(),stateType);
			// The listener's current check result is stored under the "defaultUserObject" key, so
			// the leaf carries its state along with its view.
			listenerNode.setUserObject("defaultUserObject", listener.checkState());
			financialAreaTreeDataNode.addChild(listenerNode);
		}
		// Sorting runs last because time-level nodes are created in the order listeners arrive,
		// which need not match the model's order.
		sortChildrenByTimeLevel(rootNode);
		return rootNode;
	}

	/**
	 * Matches an existing child by the time level's object ID and creates a node only on a miss,
	 * so each time level appears at most once under the root.
	 */
	private TreeDataNode getOrCreateTimeLevelNode(TreeDataNode rootNode,TimeLevel timeLevel){
		TreeDataNode node = rootNode.getChildForObjectID(timeLevel.getObjectID());
		if(node == null){
			node = new TimeLevelStateTreeDataNode(timeLevel.createIdentifiableView(),getStateType());
			rootNode.addChild(node);
		}
		return node;
	}
	
	/**
	 * Same lookup-or-create per time-level node, so one financial area can appear under several
	 * time levels but only once under each.
	 */
	private TreeDataNode getOrCreateFinancialAreaNode(TreeDataNode timeLevelNode,FinancialArea financialArea){
		TreeDataNode node = timeLevelNode.getChildForObjectID(financialArea.getObjectID());
		if(node == null){
			node = new FinancialAreaStateTreeDataNode(financialArea.createIdentifiableView(),getStateType());
			timeLevelNode.addChild(node);
		}
		return node;
	}
	
	// orders the time level nodes as the time level model iterates them
	private void sortChildrenByTimeLevel(TreeDataNode rootNode){
		// Sorts a copy of the children and writes it back with setChildren.
		ArrayList<TreeDataNode> temp = new ArrayList<>(rootNode.getChildren());
		List<TimeLevel> timeLevels = IteratorUtil.buildList(SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false), new ArrayList<TimeLevel>());
		Collections.sort(temp, (n1, n2)->{
			// Each node's object ID is resolved back to its TimeLevel; a lookup failure surfaces
			// as a runtime exception from the manager.
			TimeLevel timeLevel1 = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(n1.getObjectID());
			TimeLevel timeLevel2 = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(n2.getObjectID());
			// Compares positions in the model's list: with levels [A, B, C], nodes C and A give 2
			// - 0 = 2, so A sorts first; a level missing from the list gets -1 and sorts ahead of
			// all found ones.
			return timeLevels.indexOf(timeLevel1) - timeLevels.indexOf(timeLevel2);
		});
		rootNode.setChildren(temp);
	}

	AbstractJournalState(){};
	
	public AbstractJournalState(LogConstructorElement constructorElement) {
		super(constructorElement);
	}

	public AbstractJournalState(InstanceConstructorElement constructorElement) {
		super(constructorElement);
	}

}
