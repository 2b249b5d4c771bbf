/*
 * Lets an assistant act as a REST resource whose domain IDs, parent resource and child module
 * manager all hang off the assistant manager of the current root. The read handler fills a row
 * from the underlying script program node: name, parent, level, icon, slaves, children, execution
 * and configuration state, and warnings and hints. The update handler can move the node to another
 * parent, rename it, replace its warnings and hints, and change its icon. Both handlers cast the
 * instance to ScriptProgramNode and AssistantNode, so an implementing object must be both.
 */
package com.calnolio.summa.database.model.workspace.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLUtil;
import com.calnolio.summa.database.apps.AssistantNode;
import com.calnolio.summa.database.apps.ScriptProgramNode;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.AssistantRQLCapableIF;
import com.calnolio.summa.database.model.fi.FIUtil;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.rql.ModuleDependant;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.AssistantRQLUtil;
import com.calnolio.summa.database.model.workspace.rql._message._AssistantRQLCapable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Read;
import calnolio.api.rest.annotations.Update;
import calnolio.api.rest.exceptions.ResourceException;

public interface AssistantRQLCapable extends AssistantRQLCapableIF, ModuleDependant {
	
	/**
	 * Creating, registering and removing domain IDs all go to the same manager that
	 * getParentResource returns, so ID bookkeeping and the resource parent stay on one object.
	 */
	@Override
	default int createDomainID() {
		return SummaRoot.current().getAssistantRQLManager().createDomainID(this);
	}

	@Override
	default void registerDomainID() {
		SummaRoot.current().getAssistantRQLManager().registerDomainID(this);
	}

	@Override
	default void removeDomainID() {
		SummaRoot.current().getAssistantRQLManager().removeDomainID(this);
	}
	
	@Override
	default Resource getParentResource() {
		return SummaRoot.current().getAssistantRQLManager();
	}	
	
	@Read
	default void readAssistantRQLCapable(_AssistantRQLCapable.Read read) throws ResourceException {
		// A ClassCastException is thrown here if the instance is not a ScriptProgramNode.
		ScriptProgramNode assistant = (ScriptProgramNode) getCastedInstance();
		
		RQLUtil.getName(assistant);
		
		read.setName(RQLUtil.getName(assistant));
		
		Node newParent = ((AssistantNode) assistant).getParent();
		// A parent that is not an RQL hierarchy element is left unset rather than cast.
		if (newParent instanceof RQLHierarchyElement) {
			read.setParent((RQLHierarchyElement) newParent);
		}
		
		read.setLevel(FIUtil.calculateLevel(assistant));
		read.setIcon(assistant.getSymbol());
		
		read.setSlavesIterator(SummaRoot.current().getMasterSlaveFacade().getSlavesFor(assistant).iterator());
		
		// Children that are not RQL hierarchy elements are dropped from the child list.
		List<RQLHierarchyElement> rqlHierarchyElements = assistant.getChildren().stream()
			.filter(element -> element instanceof RQLHierarchyElement)
			.map(element -> (RQLHierarchyElement) element)
			.collect(Collectors.toList());
		
		read.setChildrenIterator(rqlHierarchyElements.iterator());
		// The state is mapped by constant name, so valueOf throws IllegalArgumentException if
		// ExecutionStatus lacks a constant with the same name.
		read.setExecutionStatus(ExecutionStatus.valueOf(assistant.getCurrentExecutionState().name()));
		read.setConfigurationStatus(assistant.getRQLConfigurationState());
				
		Map<MessageType, List<Text>> messages = assistant.getMessages();
		
		// With no messages at all, the helper is skipped and an empty iterator is set.
		if (messages.isEmpty()) {
			read.setWarningsAndHintsIterator(IteratorUtil.getEmptyIterator());
		} else {
			read.setWarningsAndHintsIterator(AssistantRQLUtil.getWarningsAndHintsIteratorForRead(messages, read.getWarningsAndHints()));
		}
		
		// Runs after every setter so that the row is built from the complete set of values.
		read.fillRowData();
	}
	
	@Update
	default void updateAssistantRQLCapable(_AssistantRQLCapable.Update update) throws ResourceException {
		ScriptProgramNode assistant = (ScriptProgramNode) getCastedInstance();
		
		// The current parent is passed as the default value for the parent field.
		Node newParent = (Node) update.getParent((RQLHierarchyElement) ((AssistantNode) assistant).getParent());
		
		// A null result, for example when the assistant has no parent and none is sent, is
		// refused, so an assistant is never left without a parent.
		if (newParent == null) {
			throw new IllegalUserActionException(UIText.textDE("Bitte geben Sie ein Elternelement für den Assistenten '%1' an!")
					.param("%1", assistant.getName_2())
					.build());
		}
		// Re-sending the current parent does not call addChild again.
		if (!Util.equals(newParent, ((AssistantNode) assistant).getParent())) {
			newParent.addChild(assistant);
		}
		
		// NIL is the default, so an absent name is skipped and the helper's NIL check never fires
		// from this call.
		Name description = update.getName(Name.NIL);
		if (!description.isNIL()) {
			com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper.updateName(description, () -> assistant.forceName(description));
		}
		_AssistantRQLCapable.Update.WarningsAndHints warningsAndHins = update.getWarningsAndHintsOrNull();
		
		// Existing ones are replaced only when warnings and hints are sent; an update without them
		// keeps them.
		if (warningsAndHins != null) {
			assistant.clearWarningsAndHints();
			while (warningsAndHins.next()) {	
				assistant.addTextForMessageType(warningsAndHins.getText(), MessageType.valueOf(warningsAndHins.getType().name()));
			}
		}

		// A null default means an absent icon leaves the symbol unchanged, while a NIL icon is
		// rejected by the helper.
		Symbol icon = update.getIcon(null);
		com.calnolio.sarah.database.model.workspace.rql.RQLParameterUpdateHelper.updateSymbol(icon, () -> assistant.setSymbol(icon));
	}
	
	/**
	 * Each call creates a new manager object for this assistant; nothing is cached.
	 */
	default AssistantIMDBModuleRQLManager getAssistantIMDBModulesRQLManager() {
		return new AssistantIMDBModuleRQLManager(this);
	}
	
}
