package calnolio.api.dashboard;

public class DashboardStage {
}
