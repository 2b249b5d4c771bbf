package ln.base_data.other.symbol;

public class SymbolInformationUtil {
}
