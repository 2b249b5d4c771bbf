package calnolio.api.dashboard;

public class ActivatableDashboardComponent {
}
