package calnolio.api.dashboard;

public class StageController {
}
