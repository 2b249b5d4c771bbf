package calnolio.api.dashboard.configuration;

public class SceneConfiguration {
}
