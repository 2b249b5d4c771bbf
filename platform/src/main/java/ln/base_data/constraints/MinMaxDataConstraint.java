package ln.base_data.constraints;

public class MinMaxDataConstraint {
}
