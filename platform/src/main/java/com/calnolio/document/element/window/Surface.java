/*
 * An empty class with no fields or methods.
 */
package com.calnolio.document.element.window;

public class Surface {
}
