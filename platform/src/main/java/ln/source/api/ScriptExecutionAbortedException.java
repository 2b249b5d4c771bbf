package ln.source.api;

public class ScriptExecutionAbortedException {
}
