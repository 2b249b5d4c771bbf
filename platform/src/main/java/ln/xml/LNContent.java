package ln.xml;

/**
 * A piece of the content of an XML element: a child element or a text.
 */
public abstract class LNContent {
}
