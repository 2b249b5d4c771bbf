/*
 * Declares no methods, so implementing it adds no behaviour on its own.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

public interface SelectionModelCallback {
}
