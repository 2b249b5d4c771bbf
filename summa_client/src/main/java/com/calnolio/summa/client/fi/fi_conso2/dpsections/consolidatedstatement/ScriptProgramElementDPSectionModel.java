/*
 * Only the name field guards committing: if it holds no value an error dialog appears on the
 * context window and the commit is abandoned, otherwise the inherited commit runs. The model also
 * reports the identifier of its current lock.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.client.view.RQLDPSectionModelLockHolder;

import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.Nullable;

/**
 * Section model for script program elements which refuses to commit changes
 * while no name has been entered.
 */
public final class ScriptProgramElementDPSectionModel
        extends DefaultDPSectionModel
        implements RQLDPSectionModelLockHolder
{
    @Nullable
    @Override
    public String getLockIdentifier()
    {
        // Yields null when no lock is held, so callers must handle a section without a lock.
        return getLock() != null ? getLock().getLockIdentifier() : null;
    }

    @Override
    public void deactivate()
    {
        if(getTaskableContext() != null)
        {
            // Clears the taskable context only when one is set, so deactivating twice is harmless.
            setTaskableContext(null);
        }
    }

    @Override
    protected boolean doCommitChanges()
    {
        // Validation runs first and short-circuits, so the inherited commit is never reached while
        // the name is missing.
        return validateName() && super.doCommitChanges();
    }


    private boolean validateName()
    {
        UIText title = UIText.DE("Assistent speichern");
        // An empty name is detected through isNIL on the value stored under "name". Returning
        // false makes doCommitChanges report failure after the user has seen the dialog.
        if(((NameData)get("name")).isNIL())
        {
            LNOptionPane.showErrorMessage(context.getXWindow(),
                                          title,
                                          UIText.DE("Bitte geben Sie einen Namen ein!"));
            return false;
        }
        return true;
    }
}
