/*
 * Navigation controller for a multidimensional explorer section, whose navigation points carry the
 * section's current dimension views along with the object ID. Navigating applies the point's
 * dimensions to the section first. The base navigation continues only if the section accepts them,
 * and otherwise the observer gets an invalid-navigation exception. Nodes the section treats as the
 * default root are never offered for navigation.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.sarah.client.tree.ObjectIDNavigationController;
import com.calnolio.sarah.shared.misc.MultidimensionalObjectIDNavigationPoint;

import ln.base_data.Data;
import ln.base_data.text.Text;

final class MultidimensionalNavigationController extends ObjectIDNavigationController {
    public MultidimensionalNavigationController(MultiDimensionalExplorerDetailSection section) {
        super(section);
    }

    @Override
    public void navigateTo(InternalNavigationPoint toNavigate, NavigationObserver observer) {
        // Only MultidimensionalObjectIDNavigationPoint is accepted, and any other point type fails
        // this cast.
        MultidimensionalObjectIDNavigationPoint multidimensionalNavPoint = (MultidimensionalObjectIDNavigationPoint)
                toNavigate;
        // The dimensions are applied before the base navigation runs, and nothing else is
        // navigated when the section rejects them.
        if (getSection().trySetDimensionViews(multidimensionalNavPoint.getDimensions())) {
            super.navigateTo(toNavigate, observer);
        } else {
            observer.navigationExceptionOccurred(NavigationException.invalid((Data) Text.valueOf("node not found")));
        }
    }

    @Override
    protected boolean isNavigationControllerEnabled(IdentifiableView identifiableView) {
        // A default root node is excluded before the base class's own check is consulted.
        return !getSection().isDefaultRoot(identifiableView) && super.isNavigationControllerEnabled(identifiableView);
    }

    @Override
    protected InternalNavigationPoint createInternalNavigationPoint(IdentifiableView identifiableView) {
        // The point captures the current dimension views, so navigateTo can restore them when the
        // point is used later.
        return new MultidimensionalObjectIDNavigationPoint(getSection().getKey(),
                identifiableView.getNameData(),
                identifiableView.getObjectID(),
                getSection().getDimensionViews());
    }

    @Override
    public MultiDimensionalExplorerDetailSection getSection() {
        // Narrows the section to the type passed to the constructor.
        return (MultiDimensionalExplorerDetailSection) super.getSection();
    }
}
