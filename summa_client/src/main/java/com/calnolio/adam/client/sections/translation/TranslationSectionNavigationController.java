/*
 * Handles navigation for the translation section. A navigation request loads the section by its
 * key through the section manager. Success is reported to the observer, while an access error
 * shows a dialog and reports an invalid navigation. A navigation point exists only while the
 * section is selected and its key equals the fixed manager key.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.lisa.applicationframe.navigation.AbstractNavigationController;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationObserver;
import com.calnolio.lisa.applicationframe.section.InsufficientSectionAccessException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.shared.misc.ClientObjectNavigationPoint;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class TranslationSectionNavigationController extends AbstractNavigationController {

    private TranslationSection section;

    public TranslationSectionNavigationController(TranslationSection section) {
        super(section);
        this.section = section;
    }

    public void selectionChanged() {
    }

    @Override
    public void navigateTo(InternalNavigationPoint point, NavigationObserver observer) {
        try {
            // When loadSection returns false, the observer gets neither a success nor a failure
            // call.
            boolean ret = section.getUIContext().getUiContainer().getSectionManager().loadSection(section.getKey(), true);
            if (ret) {
                observer.navigationSucceeded();
            }
        } catch (InsufficientSectionAccessException ex) {
            // The access error is shown to the user first, then passed to the observer with the
            // same message data.
            LNOptionPane.showErrorMessage(section.getUIContext().getUiContainer(), (Data) UIText.DE("Fehler beim Laden des Arbeitsbereichs"), LNException.getMessageDataFrom(ex));
            observer.navigationExceptionOccurred(NavigationException.invalid(LNException.getMessageDataFrom(ex)));
        }
    }

    @Override
    public InternalNavigationPoint getCurrentNavigationPoint() {
        // Any other key, or an unselected section, yields no navigation point (null).
        if (section.isSelected() && "sourceCodeStringManager_".equals(section.getKey())) {
            return new ClientObjectNavigationPoint("sourceCodeStringManager_", (NameData) Name.NIL, 0L);
        }
        return null;
    }

    /**
     * Ignores the given object and returns the section's current point.
     */
    public InternalNavigationPoint getNavigationPoint(Object object) {
        return getCurrentNavigationPoint();
    }
}
