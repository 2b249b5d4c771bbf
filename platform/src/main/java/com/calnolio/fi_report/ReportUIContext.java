/*
 * Declares an interface with no members, passed as context to report views and report exports.
 */
package com.calnolio.fi_report;

public interface ReportUIContext {
}
