package ln.expression.formula.builder.function;

public class CreatableFunctionDefaults {
}
