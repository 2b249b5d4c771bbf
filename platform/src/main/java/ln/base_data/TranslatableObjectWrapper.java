package ln.base_data;

public class TranslatableObjectWrapper {
}
