package ln.base_data.spi;

import java.util.Collection;

import ln.base_data.Data;
import ln.base_data.DataType;

/**
 * Service, looked up with ServiceLoader, that registers further data types.
 */
public interface DataTypesProviderService {

	Collection<DataType<? extends Data>> getDataTypesToRegister();
}
