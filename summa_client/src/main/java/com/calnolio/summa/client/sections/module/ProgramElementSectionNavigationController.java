/*
 * Navigation for a program element section: navigating asks the section manager to load the
 * section by its key, and the current navigation point depends on the section's selected flag. The
 * section passed in is kept both by the superclass and in a field of its own.
 */
package com.calnolio.summa.client.sections.module;

import com.calnolio.lisa.applicationframe.navigation.AbstractNavigationController;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_util.Util;

public class ProgramElementSectionNavigationController extends AbstractNavigationController {

    private final ProgramElementSection section;

    public ProgramElementSectionNavigationController(ProgramElementSection section) {
        super(section);
        this.section = section;
    }

    @Override
    public void navigateTo(InternalNavigationPoint navigationPoint, NavigationObserver observer) {
        try{
            // The observer hears of success only when loadSection returns true; when it returns
            // false the observer gets no call at all.
            if(section.getUIContext().getUiContainer().getSectionManager().loadSection(section.getKey(), true)){
                observer.navigationSucceeded();
            }
        }catch (InsufficientSectionAccessException e){
            LNOptionPane.showErrorMessage(section.getUIContext().getUiContainer(),
                    UIText.DE("Fehler beim Laden des Arbeitsbereichs"), LNException.getMessageDataFrom(e));
            observer.navigationExceptionOccurred(NavigationException.invalid(LNException.getMessageDataFrom(e)));
        }
    }

    @Override
    public InternalNavigationPoint getCurrentNavigationPoint() {
        // Only a selected section has a point, made from its key, Name.NIL and 0L; otherwise the
        // result is null.
        return (section.isSelected()
                ? new ClientObjectNavigationPoint(section.getKey(), Name.NIL, 0L)
                : null);
    }

    public InternalNavigationPoint getNavigationPoint(Object object) {
        // Only the section itself maps to a point, and only while it is selected; any other object
        // gives null.
        return (Util.equals(object, section)
                ? getCurrentNavigationPoint()
                : null);
    }

}
