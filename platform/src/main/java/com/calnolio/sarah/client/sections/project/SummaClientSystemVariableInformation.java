package com.calnolio.sarah.client.sections.project;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemVariableInformation;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The system variables of a program run in the client: its name, the paths of the master and the
 * tree dimensions it runs for, the flags set for the run and the values set through configurable
 * system variables. Built with {@link SummaClientSystemVariableInformationBuilder}.
 */
public final class SummaClientSystemVariableInformation implements SystemVariableInformation {

	private final VarChar scriptName;
	private final URIPath masterPath;
	private final URIPath groupPath;
	private final URIPath accountingAreaPath;
	private final URIPath timeLevelPath;
	private final UUID executionInstanceUUID;
	private final Map<Name, Int32> moduleMap;
	private final Set<SystemVariableType> boolTypes;
	@Nullable
	private final ConfigurableSystemVariables configurableVariables;
	@Nullable
	private final Supplier<? extends Data> rqlLockKeySupplier;

	private SummaClientSystemVariableInformation(SummaClientSystemVariableInformationBuilder builder) {
		this.scriptName = builder.scriptName;
		this.masterPath = builder.masterPath;
		this.groupPath = builder.groupPath;
		this.accountingAreaPath = builder.accountingAreaPath;
		this.timeLevelPath = builder.timeLevelPath;
		this.executionInstanceUUID = builder.executionInstanceUUID;
		this.moduleMap = Collections.unmodifiableMap(new HashMap<>(builder.moduleMap));
		this.boolTypes = builder.boolTypes.isEmpty() ? Collections.emptySet() : Collections.unmodifiableSet(EnumSet.copyOf(builder.boolTypes));
		this.configurableVariables = builder.configurableVariables;
		this.rqlLockKeySupplier = builder.rqlLockKeySupplier;
	}

	/** The ID all programs of one execution share; NIL where none is set. */
	@NotNull
	public UUID getExecutionInstanceUUID() {
		return executionInstanceUUID;
	}

	/** The path of the time level the run is for (it has no system variable of its own); NIL where none is set. */
	@NotNull
	public URIPath getTimeLevelPath() {
		return timeLevelPath;
	}

	/** The licensed count of each module the program may use, by module name. */
	@NotNull
	public Map<Name, Int32> getModuleMap() {
		return moduleMap;
	}

	/** The key of the lock the run holds (e.g. of an RQL section model); NIL where it holds none. */
	@NotNull
	public Data getRQLLockKey() {
		Data key = rqlLockKeySupplier == null ? null : rqlLockKeySupplier.get();
		return key == null ? Text.NIL : key;
	}

	@Nullable
	@Override
	public Data getSystemVariableValue(@NotNull SystemVariableType type) {
		switch (type) {
			case SCRIPT_NAME:
				return scriptName;
			case MASTER_URI_PATH:
				return masterPath;
			case GROUP_URI_PATH:
				return groupPath;
			case ACCOUNTING_AREA_URI_PATH:
				return accountingAreaPath;
			case EXECUTED_BY_DESIGNER:
			case IS_CONTEXT_FREE:
			case IS_DATA_IMPORT:
			case IS_DMS_DRILLDOWN:
			case IS_DRILLDOWN_ACCOUNTROWS:
			case IS_DRILLDOWN_POSTING:
			case IS_FWH_REFRESH:
				return Bool.valueOf(boolTypes.contains(type));
			default:
				return configuredValue(type);
		}
	}

	/** The value set through the configurable system variables, where they hold one. */
	@Nullable
	private Data configuredValue(SystemVariableType type) {
		return configurableVariables instanceof SystemVariableInformation
				? ((SystemVariableInformation) configurableVariables).getSystemVariableValue(type) : null;
	}

	/** Collects the values; unset paths are NIL, an unset name is NIL. */
	public static final class SummaClientSystemVariableInformationBuilder {
		private VarChar scriptName = VarChar.NIL;
		private URIPath masterPath = URIPath.NIL;
		private URIPath groupPath = URIPath.NIL;
		private URIPath accountingAreaPath = URIPath.NIL;
		private URIPath timeLevelPath = URIPath.NIL;
		private UUID executionInstanceUUID = UUID.NIL;
		private Map<Name, Int32> moduleMap = Collections.emptyMap();
		private final Set<SystemVariableType> boolTypes = EnumSet.noneOf(SystemVariableType.class);
		private ConfigurableSystemVariables configurableVariables;
		private Supplier<? extends Data> rqlLockKeySupplier;

		public SummaClientSystemVariableInformationBuilder setScriptName(@Nullable VarChar scriptName) {
			this.scriptName = scriptName == null ? VarChar.NIL : scriptName;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setMasterPath(@Nullable URIPath path) {
			this.masterPath = path == null ? URIPath.NIL : path;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setGroupPath(@Nullable URIPath path) {
			this.groupPath = path == null ? URIPath.NIL : path;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setAccountingAreaPath(@Nullable URIPath path) {
			this.accountingAreaPath = path == null ? URIPath.NIL : path;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setTimeLevelPath(@Nullable URIPath path) {
			this.timeLevelPath = path == null ? URIPath.NIL : path;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setExecutionInstanceUUID(@Nullable UUID uuid) {
			this.executionInstanceUUID = uuid == null ? UUID.NIL : uuid;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setModuleMap(@Nullable Map<Name, Int32> moduleMap) {
			this.moduleMap = moduleMap == null ? Collections.emptyMap() : moduleMap;
			return this;
		}

		/** The flag variables (IS_..., EXECUTED_BY_DESIGNER) that are true for the run. */
		public SummaClientSystemVariableInformationBuilder setSetBoolTypes(@NotNull SystemVariableType... types) {
			boolTypes.clear();
			Collections.addAll(boolTypes, types);
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setConfigurableVariables(@Nullable ConfigurableSystemVariables variables) {
			this.configurableVariables = variables;
			return this;
		}

		public SummaClientSystemVariableInformationBuilder setRQLLockKeySupplier(@Nullable Supplier<? extends Data> supplier) {
			this.rqlLockKeySupplier = supplier;
			return this;
		}

		@NotNull
		public SummaClientSystemVariableInformation build() {
			return new SummaClientSystemVariableInformation(this);
		}
	}
}
