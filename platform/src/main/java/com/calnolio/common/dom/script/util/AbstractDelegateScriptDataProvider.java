/*
 * Forwards the root node, the reads and writes of variables and script tables, and the system
 * variable information to a wrapped provider, so a subclass overrides only the methods for the
 * variables it takes over. Turning the value change handler off or on switches it for this
 * provider and for the delegate together.
 */
package com.calnolio.common.dom.script.util;

import calnolio.api.dashboard.systemvariable.SystemVariableInformation;

import com.calnolio.common.dom.dashboard.elements.AbstractUIRootNode;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import ln.base_data.Data;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A provider that passes every read and write to another provider; subclasses take over some
 * variables. Changes of the delegate reach the listeners registered at the delegate.
 */
public abstract class AbstractDelegateScriptDataProvider extends DOMVariableDataProvider {

	/**
	 * The provider that holds the values; it is fixed at construction and is the target of every
	 * forwarded call.
	 */
	@NotNull
	private final DOMVariableDataProvider delegate;

	protected AbstractDelegateScriptDataProvider(@NotNull DOMVariableDataProvider delegate) {
		this.delegate = delegate;
	}

	@NotNull
	protected DOMVariableDataProvider getDelegate() {
		return delegate;
	}

	@NotNull
	@Override
	public AbstractUIRootNode getUIRootNode() {
		return delegate.getUIRootNode();
	}

	@Nullable
	@Override
	protected Data getVariableValue(UUID variableID) {
		// The delegate's protected methods can be called here only because both classes are in the
		// same package; moving this class to another package breaks these calls.
		return delegate.getVariableValue(variableID);
	}

	@Override
	protected void setVariableValue(UUID variableID, Data value) {
		delegate.setVariableValue(variableID, value);
	}

	@Nullable
	@Override
	protected ScriptTable getScriptTableValue(UUID scriptTableID) {
		return delegate.getScriptTableValue(scriptTableID);
	}

	@Override
	protected void setScriptTableValue(UUID scriptTableID, ScriptTable value) {
		delegate.setScriptTableValue(scriptTableID, value);
	}

	@Override
	public void disableValueChangeHandler(boolean notifyWhenEnabled) {
		// Each provider checks only its own flag before telling listeners, so both are switched so
		// that listeners added here and those added at the delegate are silenced and resumed
		// together.
		super.disableValueChangeHandler(notifyWhenEnabled);
		delegate.disableValueChangeHandler(notifyWhenEnabled);
	}

	@Override
	public void enableValueChangeHandler() {
		super.enableValueChangeHandler();
		delegate.enableValueChangeHandler();
	}

	@NotNull
	@Override
	public SystemVariableInformation getSystemVariableInformation() {
		return delegate.getSystemVariableInformation();
	}
}
