package ln.source.api;

public interface Interruptable {
}
