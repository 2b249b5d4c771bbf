package calnolio.api.dashboard.fidataaccess.engines;

/**
 * The engine a program or script runs with, to which it hands what it produces (e.g. import rows
 * or drill-down rows).
 */
public interface ExecutionEngine {
}
