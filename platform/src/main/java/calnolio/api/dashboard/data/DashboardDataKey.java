package calnolio.api.dashboard.data;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.other.UUID;
import ln.base_data.text.Identifier;

import org.jetbrains.annotations.NotNull;

/**
 * The key a value of a dashboard program is kept under: a name, and the node of the program the
 * value belongs to (NIL for a value of the program itself).
 */
public final class DashboardDataKey implements Serializable
{
	private final UUID nodeUUID;
	private final String name;


	private DashboardDataKey(UUID nodeUUID, String name)
	{
		this.nodeUUID = Objects.requireNonNull(nodeUUID);
		this.name = Objects.requireNonNull(name);
	}


	public static DashboardDataKey valueOf(String name)
	{
		return new DashboardDataKey(UUID.NIL, name);
	}


	/** The key of the value of the given node. */
	public static DashboardDataKey valueOf(@NotNull UUID nodeUUID, String name)
	{
		return new DashboardDataKey(nodeUUID, name);
	}


	/** The identifier of the value the key stands for (e.g. of a chooser editing it): its name. */
	@NotNull
	public static Identifier toIdentifier(@NotNull DashboardDataKey key)
	{
		return Identifier.valueOf(key.getName());
	}


	public String getName()
	{
		return name;
	}


	/** The node the value belongs to; NIL for none. */
	@NotNull
	public UUID getNodeUUID()
	{
		return nodeUUID;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof DashboardDataKey && ((DashboardDataKey) o).name.equals(name) && ((DashboardDataKey) o).nodeUUID.equals(nodeUUID);
	}


	@Override
	public int hashCode()
	{
		return name.hashCode() * 31 + nodeUUID.hashCode();
	}


	@Override
	public String toString()
	{
		return nodeUUID.isNIL() ? name : nodeUUID + "/" + name;
	}
}
