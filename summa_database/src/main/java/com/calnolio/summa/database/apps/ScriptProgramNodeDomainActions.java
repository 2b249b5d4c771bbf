/*
 * Chooses the domain-ID and REST-resource behaviour of a script program node by its program type.
 * Each override switches on getProgramType and calls the matching superinterface default:
 * SmartAccountingAssistantRQLCapable for SMART_ACCOUNTING, ConsolidationAssistantRQLCapable for
 * CONSOLIDATION and AssistantRQLCapable for OTHER. Since all three interfaces are extended, the
 * Interface.super form is what picks one inherited default.
 */
package com.calnolio.summa.database.apps;

import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationAssistantRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingAssistantRQLCapable;
import com.calnolio.summa.database.model.workspace.rql.AssistantRQLCapable;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import calnolio.api.rest.Resource;
import calnolio.api.rest.annotations.Child;

public interface ScriptProgramNodeDomainActions
		extends ConsolidationAssistantRQLCapable, SmartAccountingAssistantRQLCapable, AssistantRQLCapable {

	@Override
	default int createDomainID() {
		// Example: a node of type SMART_ACCOUNTING gets its domain ID from the smart-accounting
		// default. The default branch cannot be reached with the three current constants and only
		// guards against a new one.
		switch (getProgramType()) {
			case SMART_ACCOUNTING:
				return SmartAccountingAssistantRQLCapable.super.createDomainID();
			case CONSOLIDATION:
				return ConsolidationAssistantRQLCapable.super.createDomainID();
			case OTHER:
				return AssistantRQLCapable.super.createDomainID();
			default:
				throw new IllegalStateException("snh: unknown ProgramType: " + getProgramType());
		}
	}

	@Override
	default Resource getParentResource() {
		// The parent resource follows the same three-way choice as the domain ID.
		switch (getProgramType()) {
			case SMART_ACCOUNTING:
				return SmartAccountingAssistantRQLCapable.super.getParentResource();
			case CONSOLIDATION:
				return ConsolidationAssistantRQLCapable.super.getParentResource();
			case OTHER:
				return AssistantRQLCapable.super.getParentResource();
			default:
				throw new IllegalStateException("snh: unknown ProgramType: " + getProgramType());
		}
	}

	@Override
	default void registerDomainID() {
		// Registration and removal each dispatch on the type at the moment of the call, so a type
		// that changed in between would send removal to a different interface than registration.
		switch (getProgramType()) {
			case SMART_ACCOUNTING:
				SmartAccountingAssistantRQLCapable.super.registerDomainID();
				return;
			case CONSOLIDATION:
				ConsolidationAssistantRQLCapable.super.registerDomainID();
				return;
			case OTHER:
				AssistantRQLCapable.super.registerDomainID();
				return;
			default:
				throw new IllegalStateException("snh: unknown ProgramType: " + getProgramType());
		}
	}

	@Override
	default void removeDomainID() {
		switch (getProgramType()) {
			case SMART_ACCOUNTING:
				SmartAccountingAssistantRQLCapable.super.removeDomainID();
				return;
			case CONSOLIDATION:
				ConsolidationAssistantRQLCapable.super.removeDomainID();
				return;
			case OTHER:
				AssistantRQLCapable.super.removeDomainID();
				return;
			default:
				throw new IllegalStateException("snh: unknown ProgramType: " + getProgramType());
		}
	}

	/**
	 * Child resource with path segment <tt>P</tt> for this {@link ScriptProgramNode}.
	 * Depending on the {@link ProgramNode.ProgramType} of this {@link ScriptProgramNode}, responds with the
	 * smart accounting, consolidation or general assistant modules manager.
	 *
	 * @return the modules manager matching the ProgramType
	 * @throws IllegalStateException if the ProgramType is unknown
	 */
	@Child("P")
	default Resource getChild() {
		switch (getProgramType()) {
			case SMART_ACCOUNTING:
				return SmartAccountingAssistantRQLCapable.super.getSmartAccountingAssistantIMDBModulesRQLManager();
			case CONSOLIDATION:
				return ConsolidationAssistantRQLCapable.super.getConsolidationAssistantIMDBModulesRQLManager();
			case OTHER:
				return AssistantRQLCapable.super.getAssistantIMDBModulesRQLManager();
			default:
				throw new IllegalStateException("snh: unknown ProgramType: " + getProgramType());
		}
	}

	/**
	 * Returns the {@link NameData.NameDataType} to use.
	 *
	 * @return the {@link NameData.NameDataType} to use
	 */
	default NameData.NameDataType getNameDataType() {
		// Always the plain Name type, whatever the program type.
		return Name.TYPE;
	}

	/**
	 * Supplied by the implementing node and read by every dispatch above; a null result would make
	 * each switch throw NullPointerException.
	 */
	ProgramNode.ProgramType getProgramType();

}
