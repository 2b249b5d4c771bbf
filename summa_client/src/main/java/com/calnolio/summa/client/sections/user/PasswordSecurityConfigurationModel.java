/*
 * Adapts one PasswordSecurityConfiguration, read from the server when the model is created, to
 * named properties that the dialog's tabs read with get and write with set. For the named
 * property, set casts the value, calls the matching setter on the configuration, re-fires any
 * dependent properties, and then fires the changed property itself. Changes to minimum size,
 * category use, name parts or the category list are tracked in a flag that isPasswordTypeChanged
 * exposes. Listeners are reached through the facade returned by getPropertyChangeFacade.
 */
package com.calnolio.summa.client.sections.user;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.panelwidgets.AbstractPanelModel;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UserServlet;
import com.calnolio.user.shared.datamodel.PasswordSecurityConfiguration;
import com.calnolio.user.shared.datamodel.PeriodicityType;

import java.beans.PropertyChangeSupport;

import ln.base_util.Util;

/**
 * Model for the PasswordSecurityConfigurationDialog and its tabs.
 */
class PasswordSecurityConfigurationModel extends AbstractPanelModel {
    /**
     * Property keys shared by get, set and firePropertyChange; a name that matches none of them
     * makes get return null.
     */
    static final String MIN_CHAR = "minChar";
    static final String CHARACTER_CATEGORY_LIST = "characterCategoryList";
    static final String USE_ALL_CATEGORIES = "useAllCategories";
    static final String MIN_CATEGORIES = "minCategories";
    static final String NAME_PARTS_NOT_ALLOWED = "namePartsNotAllowed";
    static final String CHANGE_PASSWORD_PERIODICALLY = "changePasswordPeriodically";
    static final String PERIODICITY_BASE = "periodicityBase";
    static final String CHANGE_INTERVAL = "changeInterval";
    static final String PASSWORD_REUSE_NOT_ALLOWED = "passwordReuseNotAllowed";
    static final String NUMBER_OF_OLD_PASSWORDS = "numberOfOldPasswords";
    static final String FORGOT_LOGIN_DATA_ALLOWED = "forgotLoginDataAllowed";
    static final String FORGOT_LOGIN_DATA_CONFIRMATION_CODE_VALID_DURATION = "forgotLoginDataConfirmationCodeValidDuration";
    static final String CREATE_NEW_USER_LOGIN_DATA_VALID_DURATION = "createNewUserLoginDataValidDuration";
    static final String SMTP_SERVER_CONFIGURATED = "smtpServerConfigurated";

    private final PropertyChangeSupport propertyChangeSupport;
    private final PropertyChangeFacade propertyChangeFacade;
    private final PasswordSecurityConfiguration configuration;
    /**
     * Set once a setter reports true for minimum size, category use or name parts, or whenever the
     * category list is fired; nothing in this class resets it.
     */
    private boolean passwordTypeChanged = false;

    PasswordSecurityConfigurationModel() {
        propertyChangeSupport = new PropertyChangeSupport(this);
        propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);

        // A failed read shows the error without a parent and throws IllegalStateException, so no
        // model ever exists without a configuration.
        try {
            configuration = ServletAccess.get(UserServlet.class).readPasswordSecurityConfiguration();
        } catch(ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(null, e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void firePropertyChange(String propertyName) {
        // The old value is passed as null, so PropertyChangeSupport never suppresses the event as
        // unchanged; listeners receive the current value from get.
        propertyChangeSupport.firePropertyChange(propertyName, null, get(propertyName));
        // set has no branch for this key, so calling set with it only fires the event, and this
        // check then marks the flag.
        if(Util.equals(propertyName, CHARACTER_CATEGORY_LIST)) {
            passwordTypeChanged = true;
            // MIN_CATEGORIES is re-fired so its listeners re-read it: it never exceeds the categories listed.
            firePropertyChange(MIN_CATEGORIES);
        }
    }

    @Override
    public void set(String propertyName, Object value) {
        // Each branch casts value to its property's type; a null number throws
        // NullPointerException and a wrong type throws ClassCastException.
        if(Util.equals(propertyName, MIN_CHAR)) {
            // The flag is set only when the setter returns true; a false return leaves it as it
            // was.
            if(configuration.setMinimumSize(((Number) value).intValue())) {
                passwordTypeChanged = true;
            }
        } else if(Util.equals(propertyName, USE_ALL_CATEGORIES)) {
            if(configuration.setUseAllCharacterCategories(((Boolean) value))) {
                passwordTypeChanged = true;
            }
            // Example: set(USE_ALL_CATEGORIES, true) fires MIN_CATEGORIES first and then
            // USE_ALL_CATEGORIES at the end of this method.
            firePropertyChange(MIN_CATEGORIES);
        } else if(Util.equals(propertyName, MIN_CATEGORIES)) {
            if(configuration.setNumberOfCharacterCategoriesToUse(((Number) value).intValue())) {
                passwordTypeChanged = true;
            }
        } else if(Util.equals(propertyName, NAME_PARTS_NOT_ALLOWED)) {
            if(configuration.setNamePartsNotAllowed(((Boolean) value))) {
                passwordTypeChanged = true;
            }
        } else if(Util.equals(propertyName, CHANGE_PASSWORD_PERIODICALLY)) {
            configuration.setChangePasswordPeriodically((Boolean) value);
            // Both interval properties are re-fired before the switch itself, so their listeners
            // re-read them.
            firePropertyChange(PERIODICITY_BASE);
            firePropertyChange(CHANGE_INTERVAL);
        } else if(Util.equals(propertyName, PERIODICITY_BASE)) {
            configuration.setPeriodicityBase((PeriodicityType) value);
        } else if(Util.equals(propertyName, CHANGE_INTERVAL)) {
            configuration.setInterval(((Number) value).intValue());
        } else if(Util.equals(propertyName, PASSWORD_REUSE_NOT_ALLOWED)) {
            configuration.setPasswordReuseNotAllowed((Boolean) value);
            // The count of old passwords is re-fired before the reuse switch itself, so its
            // listeners re-read it.
            firePropertyChange(NUMBER_OF_OLD_PASSWORDS);
        } else if(Util.equals(propertyName, NUMBER_OF_OLD_PASSWORDS)) {
            configuration.setNumberOfOldPasswordsToSave(((Number) value).intValue());
        } else if(Util.equals(propertyName, FORGOT_LOGIN_DATA_ALLOWED)) {
            configuration.setSendLoginDataAsEMail((Boolean) value);
        } else if(Util.equals(propertyName, FORGOT_LOGIN_DATA_CONFIRMATION_CODE_VALID_DURATION)) {
            configuration.setForgotLoginDataConfirmationCodeValidDuration(((Number) value).intValue());
            // Fired here and again at the end of set, so listeners get two events for a single
            // change of this duration.
            firePropertyChange(FORGOT_LOGIN_DATA_CONFIRMATION_CODE_VALID_DURATION);
        } else if(Util.equals(propertyName, CREATE_NEW_USER_LOGIN_DATA_VALID_DURATION)) {
            configuration.setCreateNewUserLoginDataValidDuration(((Number) value).intValue());
            firePropertyChange(CREATE_NEW_USER_LOGIN_DATA_VALID_DURATION);
        } else if(Util.equals(propertyName, SMTP_SERVER_CONFIGURATED)) {
            //Do not set this value since it is always read only
            return;
        }

        // Reached for every key except the read-only SMTP flag, including names that no branch
        // matches, which then fire with a null value.
        firePropertyChange(propertyName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(String propertyName) {
        // The cast is unchecked: the caller's expected type must match what getProperty returns,
        // or a ClassCastException occurs at the caller.
        return (T) getProperty(propertyName);
    }

    private Object getProperty(String propertyName) {
        if(Util.equals(propertyName, MIN_CHAR)) {
            // Numeric values are wrapped in NaturalFormattedNumber; every one passes true as the
            // second argument except NUMBER_OF_OLD_PASSWORDS, which passes false.
            return new NaturalFormattedNumber(configuration.getMinimumSize(), true);
        } else if(Util.equals(propertyName, CHARACTER_CATEGORY_LIST)) {
            return configuration.getCharacterCategories();
        } else if(Util.equals(propertyName, USE_ALL_CATEGORIES)) {
            return configuration.isUseAllCharacterCategories();
        } else if(Util.equals(propertyName, MIN_CATEGORIES)) {
            return new NaturalFormattedNumber(configuration.getNumberOfCharacterCategoriesToUse(), true);
        } else if(Util.equals(propertyName, NAME_PARTS_NOT_ALLOWED)) {
            return configuration.isNamePartsNotAllowed();
        } else if(Util.equals(propertyName, CHANGE_PASSWORD_PERIODICALLY)) {
            return configuration.isChangePasswordPeriodically();
        } else if(Util.equals(propertyName, PERIODICITY_BASE)) {
            return configuration.getPeriodicityBase();
        } else if(Util.equals(propertyName, CHANGE_INTERVAL)) {
            return new NaturalFormattedNumber(configuration.getInterval(), true);
        } else if(Util.equals(propertyName, PASSWORD_REUSE_NOT_ALLOWED)) {
            return configuration.isPasswordReuseNotAllowed();
        } else if(Util.equals(propertyName, NUMBER_OF_OLD_PASSWORDS)) {
            return new NaturalFormattedNumber(configuration.getNumberOfOldPasswordsToSave(), false);
        } else if(Util.equals(propertyName, FORGOT_LOGIN_DATA_ALLOWED)) {
            return configuration.isSendLoginDataAsEMail();
        } else if(Util.equals(propertyName, FORGOT_LOGIN_DATA_CONFIRMATION_CODE_VALID_DURATION)) {
            return new NaturalFormattedNumber(configuration.getForgotLoginDataConfirmationCodeValidDuration(), true);
        } else if(Util.equals(propertyName, CREATE_NEW_USER_LOGIN_DATA_VALID_DURATION)) {
            return new NaturalFormattedNumber(configuration.getCreateNewUserLoginDataValidDuration(), true);
        } else if(Util.equals(propertyName, SMTP_SERVER_CONFIGURATED)) {
            return configuration.isSmtpServerConfigurated();
        }

        // Any name not matched above yields null.
        return null;
    }

    @Override
    public PropertyChangeFacade getPropertyChangeFacade() {
        return propertyChangeFacade;
    }

    public PasswordSecurityConfiguration getPasswordSecurityConfiguration() {
        // Returns the same instance that set mutates, not a copy.
        return configuration;
    }

    public boolean isPasswordTypeChanged() {
        // True once any of the tracked changes has happened during this model's life.
        return passwordTypeChanged;
    }
}
