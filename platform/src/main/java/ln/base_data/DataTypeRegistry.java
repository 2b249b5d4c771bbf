/*
 * get looks an id up in a map that is built once, on the first call from any thread, under
 * double-checked locking, and is never changed afterwards; unknown ids give null.
 */
package ln.base_data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import ln.base_data.spi.DataTypesProviderService;

/**
 * Registry of the data types by id: the built-in types plus those of every
 * {@link DataTypesProviderService} found by ServiceLoader. Filled on first use.
 */
final class DataTypeRegistry {

	/**
	 * Volatile, so a thread that reads a non-null map also sees every entry put into it before it
	 * was published.
	 */
	private static volatile Map<Integer, DataType<?>> types;

	private DataTypeRegistry() {
	}

	static DataType<?> get(int id) {
		return types().get(id);
	}

	private static Map<Integer, DataType<?>> types() {
		// Read once into a local so the usual path costs a single volatile read.
		Map<Integer, DataType<?>> result = types;
		if (result == null) {
			synchronized (DataTypeRegistry.class) {
				// Read again under the lock, because another thread may have built the map while
				// this one waited.
				result = types;
				if (result == null) {
					result = new HashMap<>();
					// Built-in types go in first; since register keeps the first entry for an id,
					// a provider can never replace a built-in type.
					for (DataType<?> type : BuiltInDataTypes.all()) {
						register(result, type);
					}
					for (DataTypesProviderService provider : ServiceLoader.load(DataTypesProviderService.class)) {
						for (DataType<?> type : provider.getDataTypesToRegister()) {
							register(result, type);
						}
					}
					// Published only after every type is registered; if a provider or register
					// throws, the field stays null and the next call builds the map again.
					types = result;
				}
			}
		}
		return result;
	}

	private static void register(Map<Integer, DataType<?>> map, DataType<?> type) {
		// putIfAbsent keeps the first type registered for an id.
		DataType<?> old = map.putIfAbsent(type.getID(), type);
		// Registering the same class twice under one id is ignored; two different classes under
		// one id throw IllegalStateException, which then comes out of get.
		if (old != null && !old.getClass().equals(type.getClass())) {
			throw new IllegalStateException("data type id " + type.getID() + " used by " + old + " and " + type);
		}
	}

	/**
	 * Kept apart so that the list is read only when the registry is first used.
	 */
	private static final class BuiltInDataTypes {
		/**
		 * Reading each TYPE field initializes that type's class at this point.
		 */
		static List<DataType<?>> all() {
			return List.of(
					ln.base_data.text.Text.TYPE,
					ln.base_data.text.Name.TYPE,
					ln.base_data.text.TextBlock.TYPE,
					ln.base_data.text.VarChar.TYPE,
					ln.base_data.i18n.UIText.TYPE,
					ln.base_data.i18n.UITextBlock.TYPE,
					ln.base_data.i18n.UIName.TYPE,
					ln.base_data.i18n.NameAndAttributes.TYPE,
					ln.base_data.num.Int32.TYPE,
					ln.base_data.num.Int8.TYPE,
					ln.base_data.num.Float64.TYPE,
					ln.base_data.num.Decimal2.TYPE,
					ln.base_data.num.Decimal5.TYPE,
					ln.base_data.other.Bool.TYPE,
					ln.base_data.other.UUID.TYPE,
					ln.base_data.other.RowFormat.TYPE,
					ln.base_data.other.Symbol.TYPE,
					ln.base_data.other.UserDefinedDataType.TYPE,
					ln.base_data.other.Unknown.TYPE,
					ln.base_data.locale.LanguageTag.TYPE,
					ln.base_data.identifier.OID.TYPE,
					ln.base_data.uri.URIPath.TYPE,
					ln.base_data.uri.URI.TYPE,
					ln.base_data.uri.FileURI.TYPE,
					ln.base_data.uri.DirectoryURI.TYPE,
					ln.base_data.permission.Permission.TYPE,
					ln.base_data.connection.ExcelConnectionConfig.TYPE,
					ln.base_data.connection.JDBCConnectionConfig.TYPE,
					ln.base_data.connection.MDXConnectionConfig.TYPE,
					ln.base_data.connection.MSAnalysisServicesConnectionConfig.TYPE,
					ln.base_data.connection.OLAPConnectionConfig.TYPE,
					ln.base_data.connection.SMTPConnectionConfig.TYPE,
					ln.base_data.time.point.Date.TYPE,
					ln.base_data.time.point.Month.TYPE,
					ln.base_data.time.point.DateTime.TYPE,
					ln.base_data.time.point.TimeOfDay.TYPE,
					ln.base_data.time.point.UTC.TYPE,
					ln.base_data.time.point.UTC_MS.TYPE,
					ln.base_data.time.point.MonthDay.TYPE,
					ln.base_data.time.period.Days.TYPE,
					ln.base_data.time.period.Months.TYPE,
					ln.base_data.time.period.Time.TYPE,
					ln.base_data.time.point.MonthOfYear.TYPE,
					ln.base_data.time.interval.DateInterval.TYPE,
					ln.base_data.time.interval.UTC_Interval.TYPE,
					ln.base_data.time.interval.MonthInterval.TYPE,
					ln.base_data.time.financial.PostingPeriod.TYPE,
					ln.base_data.text.Identifier.TYPE,
					ln.base_data.text.URIPathSegment.TYPE,
					ln.base_data.other.Binary.TYPE,
					ln.base_data.i18n.AnyName.TYPE,
					ln.base_data.num.Int64.TYPE,
					ln.base_data.text.ID.TYPE,
					ln.base_data.text.EMailAddress.TYPE,
					ln.base_data.text.Password.TYPE);
		}
	}
}
