/*
 * Holds a dimension attribute that never changes after construction: display name, key, type byte
 * and whether it may serve as an element name, with value equality over all four fields, and it
 * prints as its key.
 */
package ln.modeling.cube;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * An attribute of a cube dimension: its display name, key and value type.
 */
public class DimensionAttribute implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final NameData name;
	private final String key;
	private final byte type;
	private final boolean allowedAsElementName;


	public DimensionAttribute(@NotNull NameData name, String key, byte type, boolean allowedAsElementName)
	{
		this.name = name;
		this.key = key;
		this.type = type;
		this.allowedAsElementName = allowedAsElementName;
	}


	@NotNull
	public NameData getName()
	{
		return name;
	}


	public String getKey()
	{
		return key;
	}


	public byte getType()
	{
		return type;
	}


	public boolean isAllowedAsElementName()
	{
		return allowedAsElementName;
	}


	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Comparing classes rather than using instanceof means a subclass instance never equals a
		// plain DimensionAttribute, which keeps equals symmetric.
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}
		DimensionAttribute other = (DimensionAttribute) o;
		return type == other.type && allowedAsElementName == other.allowedAsElementName && Objects.equals(key, other.key)
				&& Objects.equals(name, other.name);
	}


	@Override
	public int hashCode()
	{
		// Hashes the same four fields that equals compares, so equal attributes hash alike.
		return Objects.hash(name, key, type, allowedAsElementName);
	}


	@Override
	public String toString()
	{
		// Only the key is shown, so attributes that differ in name or type can print alike.
		return key;
	}
}
