package calnolio.api.dashboard.context;

public interface DashboardStageHandler {
}
