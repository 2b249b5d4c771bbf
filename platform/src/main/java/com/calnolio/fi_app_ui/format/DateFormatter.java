/*
 * Declares an interface with no members, usable only as a type.
 */
package com.calnolio.fi_app_ui.format;

public interface DateFormatter {
}
