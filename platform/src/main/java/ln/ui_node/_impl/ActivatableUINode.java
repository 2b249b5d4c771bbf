package ln.ui_node._impl;

public class ActivatableUINode {
}
