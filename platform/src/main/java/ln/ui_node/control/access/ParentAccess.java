/*
 * Generic class with no members, returned by NodeChooserModel.getParentAccess.
 */
package ln.ui_node.control.access;

public class ParentAccess<T> {
}
