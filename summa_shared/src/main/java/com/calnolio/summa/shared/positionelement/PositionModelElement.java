/*
 * Contract for serializable elements of a position model: each reports its creatable kind and the
 * OID of the model that owns it.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.summa.shared.container.CreatableWorkspaceElement;

import java.io.Serializable;

public interface PositionModelElement extends Serializable {
    CreatableWorkspaceElement getCreatableWorkspaceElement();

    long getPositionModelOID();
}
