package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.node.AbstractDOMNode;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An edit controller whose properties are operations registered by name.
 */
public abstract class AbstractDOMEditController<T extends AbstractDOMNode> implements DOMEditController
{
	private final T node;
	private final Map<String, EditControllerOperation<? super T, ?>> operations = new LinkedHashMap<>();


	protected AbstractDOMEditController(T node)
	{
		this.node = node;
	}


	public T getNode()
	{
		return node;
	}


	protected void registerEditControllerOperation(String property, EditControllerOperation<? super T, ?> operation)
	{
		operations.put(property, operation);
	}


	@Override
	public Set<String> getPropertyNames()
	{
		return Collections.unmodifiableSet(operations.keySet());
	}


	@Override
	public boolean hasProperty(String property)
	{
		return operations.containsKey(property);
	}


	@Override
	public Object getValue(DOMUIContext context, String property)
	{
		return getOperation(property).get(context, node);
	}


	@Override
	public List<String> setValue(DOMUIContext context, String property, Object value)
	{
		return getOperation(property).set(context, node, value);
	}


	private EditControllerOperation<? super T, ?> getOperation(String property)
	{
		EditControllerOperation<? super T, ?> operation = operations.get(property);
		if (operation == null)
		{
			throw new IllegalArgumentException("no property '" + property + "' on " + node);
		}
		return operation;
	}


	/**
	 * Reads and writes one property of a node.
	 */
	public interface EditControllerOperation<N extends AbstractDOMNode, V>
	{
		V get(DOMUIContext context, N node);


		/** @return the names of the properties that changed */
		List<String> set(DOMUIContext context, N node, Object value);
	}

	/**
	 * An operation that sets the value only when it differs from the current one.
	 */
	public abstract static class AbstractEditControllerOperation<N extends AbstractDOMNode, V> implements EditControllerOperation<N, V>
	{
		protected abstract List<String> setValue(DOMUIContext context, N node, V value);


		protected abstract V getValue(DOMUIContext context, N node);


		@Override
		public V get(DOMUIContext context, N node)
		{
			return getValue(context, node);
		}


		@Override
		@SuppressWarnings("unchecked")
		public List<String> set(DOMUIContext context, N node, Object value)
		{
			if (!isForced() && Objects.equals(getValue(context, node), value))
			{
				return Collections.emptyList();
			}
			return setValue(context, node, (V) value);
		}


		protected boolean isForced()
		{
			return false;
		}
	}

	/**
	 * An operation that always sets the value: for values edited in place (such as a list the node
	 * hands out), which always equal the current one.
	 */
	public abstract static class AbstractForcedPropertyEditControllerOperation<N extends AbstractDOMNode, V> extends AbstractEditControllerOperation<N, V>
	{
		@Override
		protected final boolean isForced()
		{
			return true;
		}
	}

	/**
	 * A property that can only be read.
	 */
	public abstract static class AbstractReadOnlyEditControllerOperation<N extends AbstractDOMNode, V> implements EditControllerOperation<N, V>
	{
		@Override
		public List<String> set(DOMUIContext context, N node, Object value)
		{
			throw new IllegalStateException("read-only property");
		}
	}
}
