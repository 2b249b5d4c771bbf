package calnolio.api.dashboard.fidataaccess;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.lisa.connections.jdbc.ConnectionNodesModelAccessService;
import com.calnolio.lisa.license.License;
import com.calnolio.lisa.report.SimpleTableReport;

import java.util.List;

import ln.application.Application;
import ln.application.ApplicationComponent;
import ln.application.ApplicationComponentID;
import ln.base_data.Data;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Answers the lookups scripts and programs make into the application that runs them.
 */
public abstract class ExternalAccessManager extends ApplicationComponent
{
	public static final ApplicationComponentID APPLICATION_COMPONENT_ID =
			ApplicationComponentID.createWithApplicationComponentClass(ExternalAccessManager.class);


	/** The manager registered with the application under {@link #APPLICATION_COMPONENT_ID}. */
	@NotNull
	public static ExternalAccessManager getInstance()
	{
		return (ExternalAccessManager) Application.getApplicationComponent(APPLICATION_COMPONENT_ID);
	}


	/** The name of the identifiable of the kind with the given identifier. */
	public abstract NameData getIdentifiableName(@NotNull IdentifiableKey identifiableKey, long identifier);


	/** The licence of the running installation. */
	@NotNull
	public abstract License getLicense();


	/** A report of the REST URI paths; replaceFormat tells how path parameters are shown. */
	public abstract SimpleTableReport getURIPathes(List<String> uriPathList, String replaceFormat);


	/** The access to the dimension data for identifiers of the given type. */
	@NotNull
	public abstract FIDataModelAccess<? extends Data> getFIDataModelAccess(IdentifierFieldDataType identifierFieldDataType);


	public abstract ConnectionNodesModelAccessService getConnectionNodeModelAccess();


	/** Switches the handling of model change events off (during long runs) and on again. */
	public abstract void setEventHandlingEnabled(boolean enabled);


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
