/*
 * An empty public class with only the implicit default constructor.
 */
package com.calnolio.sarah.server.changeevent;

public class DatabaseDirectoryHelper {
}
