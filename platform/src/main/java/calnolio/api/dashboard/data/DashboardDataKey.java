package calnolio.api.dashboard.data;

import java.io.Serializable;
import java.util.Objects;

/**
 * The key a value of a dashboard program is kept under.
 */
public final class DashboardDataKey implements Serializable
{
	private final String name;


	private DashboardDataKey(String name)
	{
		this.name = Objects.requireNonNull(name);
	}


	public static DashboardDataKey valueOf(String name)
	{
		return new DashboardDataKey(name);
	}


	public String getName()
	{
		return name;
	}


	@Override
	public boolean equals(Object o)
	{
		return o instanceof DashboardDataKey && ((DashboardDataKey) o).name.equals(name);
	}


	@Override
	public int hashCode()
	{
		return name.hashCode();
	}


	@Override
	public String toString()
	{
		return name;
	}
}
