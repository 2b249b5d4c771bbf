package ln.base_binding;

public class ValueChangeListener<T> {
}
