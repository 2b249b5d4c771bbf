/*
 * An empty generic class with no members; it only carries its type parameter.
 */
package ln.ui_node.control.menu;

public class ContextMenuAccess<T> {
}
