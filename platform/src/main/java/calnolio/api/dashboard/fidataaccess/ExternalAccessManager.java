package calnolio.api.dashboard.fidataaccess;

import java.io.Serializable;
import java.util.Objects;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the lookups scripts and programs make into the application that runs them.
 */
public abstract class ExternalAccessManager
{
	/** The name of the identifiable of the kind with the given identifier. */
	public abstract NameData getIdentifiableName(@NotNull IdentifiableKey identifiableKey, long identifier);


	/**
	 * A kind of identifiable whose names can be looked up; modules define their own kinds by key.
	 */
	public static final class IdentifiableKey implements Serializable
	{
		/** every identifiable without a kind of its own */
		public static final IdentifiableKey DEFAULT = of("default");
		public static final IdentifiableKey ACCOUNTING_AREA_KEY = of("accountingArea");

		private final String key;


		private IdentifiableKey(String key)
		{
			this.key = Objects.requireNonNull(key);
		}


		public static IdentifiableKey of(String key)
		{
			return new IdentifiableKey(key);
		}


		public String getKey()
		{
			return key;
		}


		@Override
		public boolean equals(Object o)
		{
			return o instanceof IdentifiableKey && ((IdentifiableKey) o).key.equals(key);
		}


		@Override
		public int hashCode()
		{
			return key.hashCode();
		}


		@Override
		public String toString()
		{
			return key;
		}
	}
}
