package com.calnolio.adam.client.sections.employee.ratebox;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.adam.shared.employee.CategoryRatingStatistics;
import com.calnolio.adam.shared.employee.EmployeeRole;
import com.calnolio.adam.shared.employee.FormularRatingStatistics;
import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.client.tree.nodetype.NodeMetaInfo;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

/**
 * Model of a rate box composed of the two ratings by the employee and the evaluating supervisor along with
 * their comments. The values are stored in a {@link DPSectionModel} under a key prefix.
 */
public class LNRateBoxModel {

    /**
     * Notified without details; listeners reread whatever they need from the model.
     */
    public interface RateBoxModelListener {
        /**
         * Called when the model has changed.
         */
        void modelChanged();
    }

    /** List of all listeners. */
    private List<RateBoxModelListener> listeners = new ArrayList<RateBoxModelListener>();
    /** Section model that stores the data. */
    private DPSectionModel sectionModel;
    /** Prefix used before all keyValues stored in the sectionModel. */
    private String keyPrefix;
    // one shared listener instance, so that the same object is added and removed
    private PropertyChangeListener modelListener = event -> { fireModelChanged(); };

    /**
     * Returns the DPSectionModel instance that is used internally for storing the data.
     * @return the DPSectionModel for this panel
     */
    public DPSectionModel getDPSectionModel() {
        return sectionModel;
    }

    /**
     * @return the rating of the employee or -1 when sectionModel is null.
     */
    public int getEmployeeRating() {
        // -1 marks an unbound model. Once bound, the stored value is unboxed, so an absent entry
        // throws NullPointerException.
        if (sectionModel == null) {
            return -1;
        }
        return (int) sectionModel.get(qualifiedKey("employeeRating"));
    }

    /**
     * @return the rating of the supervisor or -1 when sectionModel is null.
     */
    public int getSupervisorRating() {
        if (sectionModel == null) {
            return -1;
        }
        return (int) sectionModel.get(qualifiedKey("teamLeaderRating"));
    }

    /**
     * Registers a listener for all changes made to this model.
     * @param listener to add
     */
    public void addRateBoxModelListener(RateBoxModelListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice; remove drops one
        // occurrence.
        listeners.add(listener);
    }

    /**
     * Removes a registered listener.
     * @param listener to remove
     */
    public void removeRateBoxModelListener(RateBoxModelListener listener) {
        listeners.remove(listener);
    }

    public @NotNull Data getTitle() {
        if (sectionModel != null) {
            return (Data) sectionModel.get(qualifiedKey("formEntryTitle"));
        }
        // Placeholder while no section model is bound; getDescription uses the same text.
        return Text.valueOf("no title");
    }

    public MediaDocument getDescription() {
        if (sectionModel != null) {
            return (MediaDocument) sectionModel.get(qualifiedKey("formEntryDescription"));
        }
        return MediaDocument.fromString("no title", false);
    }

    /**
     * Fires an update for every listener registered with this model.
     */
    public void fireModelChanged() {
        // Listeners must not add or remove listeners from within modelChanged, as iterating the
        // ArrayList would then throw ConcurrentModificationException.
        for (RateBoxModelListener listener : listeners) {
            listener.modelChanged();
        }
    }

    /**
     * @return if the node is a regular employee formular
     */
    public boolean isRegularEmployeeRating() {
        if (sectionModel != null) {
            // key_type is read without the prefix, so it describes the whole formular rather than
            // this box.
            return sectionModel.get("key_type").equals(NodeMetaInfo.getNodeMetaInfo(NodeIDs.EMPLOYEE_FORM).getTypeName());
        }
        return false;
    }

    public EmployeeRole getRole() {
        if (sectionModel != null) {
            // Role, phase and phase state are shared, unprefixed keys of the section model.
            return (EmployeeRole) sectionModel.get("role");
        }
        return EmployeeRole.NONE;
    }

    public Phase getPhase() {
        if (sectionModel != null) {
            return (Phase) sectionModel.get("phase");
        }
        return Phase.INIT;
    }

    public PhaseState getPhaseState() {
        if (sectionModel != null) {
            return (PhaseState) sectionModel.get("phaseState");
        }
        return PhaseState.PLEASE_START;
    }

    /**
     * @return the {CategoryRatingStatistics} or {@link CategoryRatingStatistics#EMPTY} when sectionModel is null.
     */
    public CategoryRatingStatistics getStatistics() {
        if (sectionModel != null) {
            // The formular statistics sit under an unprefixed key; this box's category is looked
            // up, or created, under its prefixed key.
            FormularRatingStatistics frs = (FormularRatingStatistics) sectionModel.get("formular_rating_statistics_");
            return frs.getOrCreateCategoryRatingStatistics(qualifiedKey("category_rating_statistics_"));
        }
        return CategoryRatingStatistics.EMPTY;
    }

    /**
     * Registers the model listener for the relevant keys of the {@link #sectionModel}.
     */
    public void registerDPSectionModelListener() {
        // Requires a bound sectionModel. Phase and phase state are not observed, so changing them
        // alone fires no modelChanged.
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("formEntryTitle"), modelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("formEntryDescription"), modelListener);

        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("teamLeaderRating"), modelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("employeeRating"), modelListener);

        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("teamLeaderComment"), modelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener(qualifiedKey("employeeComment"), modelListener);

        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("role", modelListener);
        sectionModel.getPropertyChangeFacade().addPropertyChangeListener("formular_rating_statistics_", modelListener);
    }

    /**
     * Removes the model listener from the {@link #sectionModel}.
     */
    public void deregisterDPSectionModelListener() {
        // Must use the same keyPrefix and listener instance as the registration, otherwise nothing
        // is removed.
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("formEntryTitle"), modelListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("formEntryDescription"), modelListener);

        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("teamLeaderRating"), modelListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("employeeRating"), modelListener);

        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("teamLeaderComment"), modelListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener(qualifiedKey("employeeComment"), modelListener);

        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("role", modelListener);
        sectionModel.getPropertyChangeFacade().removePropertyChangeListener("formular_rating_statistics_", modelListener);
    }

    void bindSectionModel(DPSectionModel sectionModel, String keyPrefix) {
        // Deregister while sectionModel and keyPrefix still hold the old values; updating them
        // first would leave the old listeners attached. Nothing to remove on the first bind.
        if (this.sectionModel != null) {
            deregisterDPSectionModelListener();
        }

        this.sectionModel = sectionModel;
        this.keyPrefix = keyPrefix;

        registerDPSectionModelListener();

        // Fired once so listeners refresh immediately, even if no observed property changes.
        fireModelChanged();
    }

    private String qualifiedKey(String key) {
        // For example prefix "box3" and key "employeeRating" give "box3.employeeRating".
        return keyPrefix + "." + key;
    }

    public void setEmployeeRating(int rating) {
        // Unlike the getters, the setters need a bound model; unbound they throw
        // NullPointerException.
        sectionModel.set(qualifiedKey("employeeRating"), rating);
    }

    public void setSupervisorRating(int rating) {
        sectionModel.set(qualifiedKey("teamLeaderRating"), rating);
    }

    public MediaDocument getSupervisorComment() {
        if (sectionModel != null) {
            return (MediaDocument) sectionModel.get(qualifiedKey("teamLeaderComment"));
        }
        // A new empty document on each call while unbound.
        return new MediaDocument();
    }

    public void setSupervisorComment(MediaDocument doc) {
        sectionModel.set(qualifiedKey("teamLeaderComment"), doc);
    }

    public MediaDocument getEmployeeComment() {
        if (sectionModel != null) {
            return (MediaDocument) sectionModel.get(qualifiedKey("employeeComment"));
        }
        return new MediaDocument();
    }

    public void setEmployeeComment(MediaDocument doc) {
        sectionModel.set(qualifiedKey("employeeComment"), doc);
    }
}
