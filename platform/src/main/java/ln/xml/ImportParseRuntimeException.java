package ln.xml;

public class ImportParseRuntimeException {
}
