package calnolio.api.dashboard;

public class DashboardPanel {
}
