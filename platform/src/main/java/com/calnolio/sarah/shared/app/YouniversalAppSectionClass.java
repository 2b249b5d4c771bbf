/*
 * An empty public class with no fields or methods, only the implicit default constructor.
 */
package com.calnolio.sarah.shared.app;

public class YouniversalAppSectionClass {
}
