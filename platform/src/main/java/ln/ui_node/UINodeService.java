package ln.ui_node;

public class UINodeService {
}
