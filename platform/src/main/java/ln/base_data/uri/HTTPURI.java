package ln.base_data.uri;

public enum HTTPURI {
}
