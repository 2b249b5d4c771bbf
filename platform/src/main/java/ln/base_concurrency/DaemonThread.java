package ln.base_concurrency;

public abstract class DaemonThread {
}
