package ln.base_data.num;

public class Int16 {
}
