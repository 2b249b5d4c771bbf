package calnolio.api.dashboard;

public class DashboardElement<T> {
}
