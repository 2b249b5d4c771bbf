package calnolio.api.dashboard.systemvariable;

public class DefaultConfigurableSystemVariables {
}
