/*
 * Finds which system variables and system tables a group of programs declare, and answers
 * InternalParameters queries from that set. Both factories reduce their containers to blueprint
 * views; the constructor then reads each program resource and collects enum constants from its
 * file header's optional "systemVariables" and "systemTables" sets. Server or I/O failures abort
 * construction, while programs refused for licensing are skipped. wrapInScriptTable is a separate
 * helper that turns strings into text rows of a ScriptTable.
 */
package com.calnolio.summa.client.sections.importconfiguration;

import com.calnolio.base.collection.set.RSet;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.datawrapper.data.DataRowMetaData;
import com.calnolio.lisa.datawrapper.data.ScriptTable;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.BlueprintContainer;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.InternalParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.text.Name;
import ln.base_data.text.Text;

import calnolio.api.dashboard.systemvariable.SystemTableType;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class ProgramInternalParameters implements InternalParameters {
	/**
	 * Mixes SystemVariableType and SystemTableType constants in one set; constants of different
	 * enum types are never equal, so lookups stay distinct.
	 */
	private final Set<Object> systemTypes;

	public static InternalParameters getInternalParametersFromAppContainers(Collection<AppContainer> containers) {
		return new ProgramInternalParameters(containers.stream().map(AppContainer::getBlueprint).collect(Collectors.toList()));
	}

	public static InternalParameters getInternalParametersFromBlueprintContainers(Collection<BlueprintContainer> containers) {
		return new ProgramInternalParameters(containers.stream().map(BlueprintContainer::getBlueprint).collect(Collectors.toList()));
	}

	private ProgramInternalParameters(Collection<IdentifiableView> apps) {
		this.systemTypes = new HashSet();
		Iterator appIterator = apps.iterator();

		while (appIterator.hasNext()) {
			IdentifiableView app = (IdentifiableView) appIterator.next();

			try {
				// Reads each program through the resource manager with a null first argument; the
				// cast assumes the creator yields an IDEProgram.
				IDEProgram appProgram = (IDEProgram) ResourceManager.getInstance().readResource(null, app, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
				RSet systemVariables = (RSet) appProgram.getFileHeader().getOptionalData("systemVariables");
				if (systemVariables != null) {
					Iterator variableIterator = systemVariables.iterator();

					while (variableIterator.hasNext()) {
						Name variableName = (Name) variableIterator.next();
						// valueOf throws IllegalArgumentException for a name with no matching
						// constant, and that exception is not caught here, so it ends
						// construction.
						this.systemTypes.add(SystemVariableType.valueOf(variableName.stringValue()));
					}
				}

				RSet systemTables = (RSet) appProgram.getFileHeader().getOptionalData("systemTables");
				if (systemTables != null) {
					Iterator tableIterator = systemTables.iterator();

					while (tableIterator.hasNext()) {
						Name tableName = (Name) tableIterator.next();
						this.systemTypes.add(SystemTableType.valueOf(tableName.stringValue()));
					}
				}
			} catch (ServerAccessException | IOException e) {
				// Wraps the checked failure so the factories need no throws clause; one unreadable
				// program fails the whole lookup.
				throw new IllegalStateException(e);
			} catch (LicenseException e) {
				// programs that cannot be read due to licensing are skipped
			}
		}

	}

	/**
	 * Always false, whatever the programs declare.
	 */
	public boolean containsValuationLevel() {
		return false;
	}

	public boolean containsValuationLevelTable() {
		return this.systemTypes.contains(SystemTableType.VALUATION_LEVELS);
	}

	/**
	 * Always false, whatever the programs declare.
	 */
	public boolean containsTimeLevel() {
		return false;
	}

	/**
	 * True when any program declares the TIME_LEVELS system table.
	 */
	public boolean containsDataLevelTable() {
		return this.systemTypes.contains(SystemTableType.TIME_LEVELS);
	}

	public boolean containsFinancialArea() {
		return this.systemTypes.contains(SystemVariableType.FINANCIAL_AREA);
	}

	public boolean containsFinancialAreasTable() {
		return this.systemTypes.contains(SystemTableType.FINANCIAL_AREAS);
	}

	public boolean containsDates() {
		// True when any program uses one of five date variables. Example: a single program
		// declaring only PERIOD_TO makes this true.
		return this.systemTypes.contains(SystemVariableType.FISCAL_YEAR) || this.systemTypes.contains(SystemVariableType.PERIOD_FROM) || this.systemTypes.contains(SystemVariableType.PERIOD_TO) || this.systemTypes.contains(SystemVariableType.DATE_FROM) || this.systemTypes.contains(SystemVariableType.DATE_TO);
	}

	/**
	 * Maps each string to Text and then to a row, adding rows in stream order and consuming the
	 * stream. An empty stream yields a table with metadata but no rows.
	 */
	public static ScriptTable wrapInScriptTable(Stream<String> texts, DataRowMetaData metaData) {
		ScriptTable table = new ScriptTable();
		table.setMetaData(metaData);
		texts.map(Text::valueOf).map(ExecutionParameter::createTextRow).forEach(table::add);
		return table;
	}
}
