/*
 * Value object naming a kind of node by a namespace and a local number. Equality and hash combine
 * both fields, so two instances built from equal arguments are interchangeable as map keys.
 */
package ln.modeling.node;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a kind of node: a namespace and a number unique within it.
 */
public final class NodeID implements Serializable
{
	private final String namespace;
	private final int localID;


	private NodeID(String namespace, int localID)
	{
		// A null namespace fails here with a NullPointerException, so equals, hashCode and
		// toString can use it without checks.
		this.namespace = Objects.requireNonNull(namespace);
		this.localID = localID;
	}


	public static NodeID valueOf(String namespace, int localID)
	{
		return new NodeID(namespace, localID);
	}


	public String getNamespace()
	{
		return namespace;
	}


	public int getLocalID()
	{
		return localID;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof NodeID && ((NodeID) o).localID == localID && ((NodeID) o).namespace.equals(namespace);
	}


	@Override
	public int hashCode()
	{
		return namespace.hashCode() * 31 + localID;
	}


	@Override
	public String toString()
	{
		return namespace + ":" + localID;
	}
}
