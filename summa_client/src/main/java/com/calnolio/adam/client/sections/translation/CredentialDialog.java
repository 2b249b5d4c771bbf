/*
 * Supplies session credentials as a "user:password" string and prompts with a modal dialog only
 * when the application cache holds no password. One CredentialCacheContent is created on first
 * access and stored in the application cache under the class's CacheID; it keeps the user name and
 * password across calls. Clearing that cache entry or calling resetCredentials drops the password,
 * so the next call prompts again. Each dialog is pre-filled from the cached content. A declined or
 * invalid prompt reopens the dialog recursively until the input is valid or onCancel says to stop.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.base.crypto.ClearableCharArray;
import com.calnolio.base.crypto.Password;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.field.LNPasswordField;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.communication.SarahAccessBridge;

import java.util.function.Supplier;

import ln.application.Application;
import ln.application.cache.CacheContent;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CredentialDialog implements CacheOwner<CredentialDialog.CredentialCacheContent> {

    /**
     * Every instance shares this single id, and the cached content is looked up with it.
     */
    private static final CacheID cacheId = new CacheID( CredentialDialog.class );

    private final LNPanel panel = new LNPanel();
    private final LNPasswordField passwordField;
    private final StringField userNameField;

    /**
     * Pre-fills the user name and, when one is cached, the password. The plain-text array is
     * closed by try-with-resources once it has been copied into the field.
     */
    private CredentialDialog( final UIText text, final CredentialCacheContent content )
    {
        this.userNameField = new StringField( content.userName );
        this.passwordField = new LNPasswordField();
        if ( content.password != null )
        {
            try ( final ClearableCharArray plainText = content.password.toPlainText() )
            {
                passwordField.setText( new String( plainText.array() ) );
            }
        }

        final FormLayout layout = FormLayout.createDefault( panel );
        // The info text spans both columns, and column 1, which holds the input fields, takes any
        // extra width.
        layout.add( 0, 0, 2, 1, LNLabel.createText( text ), FormAlignment.BOTH_FILL );
        layout.add( 0, 1, LNLabel.createCaption( UIText.DE( "Benutzername:" ) ), FormAlignment.LABEL_WEST );
        layout.add( 1, 1, userNameField, FormAlignment.HORIZONTAL_FILL );
        layout.add( 0, 2, LNLabel.createCaption( UIText.DE( "Kennwort:" ) ), FormAlignment.LABEL_WEST );
        layout.add( 1, 2, passwordField, FormAlignment.HORIZONTAL_FILL );
        layout.addColumnToFillIfSpaceAvailable( 1 );
        layout.setColumnToCrunchIfNecessary( 1, 400 );

    }

    @Override
    public CacheID getCacheID()
    {
        return cacheId;
    }

    /**
     * Keeps the user name, so the next prompt opens with it already filled in.
     */
    public static void resetCredentials()
    {
        getOrCreateCacheContent().password = null;
    }

    /**
     * Retrieve the session credentials. If no credentials are stored in the applications cache, a dialog is shown to
     * prompt the user for a user name and a password.
     *
     * @param uiContext
     *         the application's UIContext
     * @param title
     *         the credential dialog's title
     * @param info
     *         additional information shown in the dialog.
     * @param onCancel
     *         return <code>true</code> for abortion or <code>false</code> to
     *         show the credentials dialog another time.
     *
     * @return the session credentials in the form "user:password" or <code>null</code> if the user canceled the prompt
     */
    @Nullable
    public static String retrieveCredentials( final UIContext uiContext, final UIText title, final UIText info,
                                              final Supplier<Boolean> onCancel )
    {
        final CredentialCacheContent cacheContent = getOrCreateCacheContent();
        if ( cacheContent.password == null )
        {
            if ( !promptForCredentials( uiContext, title, info, cacheContent, onCancel ) )
            {
                return null;
            }

        }
        // A successful prompt always sets the password, so this holds on both paths that reach it.
        assert cacheContent.password != null;
        try ( final ClearableCharArray plainText = cacheContent.password.toPlainText() )
        {
            return cacheContent.userName + ":" + new String( plainText.array() );
        }
    }

    /**
     * Synchronized on the class, so concurrent first calls here do not each create and register
     * their own content.
     */
    private static synchronized CredentialCacheContent getOrCreateCacheContent()
    {
        CredentialCacheContent cacheContent =
            (CredentialCacheContent) Application.getApplicationCache().getCacheContent( cacheId );
        if ( cacheContent == null )
        {
            cacheContent = new CredentialCacheContent();
            Application.getApplicationCache().addCacheContent( cacheId, cacheContent );
        }
        return cacheContent;
    }

    /**
     * Returns true once a non-empty user name and password are stored in cacheContent. On cancel,
     * onCancel decides: true aborts with false, and false reopens the dialog. Empty fields show an
     * error and reopen the dialog, each time through a recursive call. Because cacheContent is
     * written only on success, a reopened dialog shows the cached name again, not what the user
     * typed.
     */
    private static boolean promptForCredentials( final UIContext uiContext, final UIText title, final UIText text,
                                                 final CredentialCacheContent cacheContent,
                                                 final Supplier<Boolean> onCancel )
    {
        final CredentialDialog instance = new CredentialDialog( text, cacheContent );
        final XOKCancelDialog dialog = DialogBuilder.forOKCancel( uiContext ).owner( uiContext ).title( title )
                                                    .content( instance.panel ).create();
        dialog.show();
        if ( dialog.isCanceled() )
        {
            final boolean cancel = onCancel.get();
            if ( cancel )
            {
                return false;
            }
            return promptForCredentials( uiContext, title, text, cacheContent, onCancel );
        }
        if ( StringUtil.isEmpty( instance.userNameField.getStringValue() ) )
        {
            LNExceptionDialogCreator.newDialog( uiContext ).withTitle( title )
                                    .withMessage( UIText.DE( "Bitte geben Sie einen Benutzernamen an!" ) ).show();
            return promptForCredentials( uiContext, title, text, cacheContent, onCancel );
        }
        if ( instance.passwordField.getPassword().length == 0 )
        {
            LNExceptionDialogCreator.newDialog( uiContext ).withTitle( title )
                                    .withMessage( UIText.DE( "Bitte geben Sie ein Kennwort an!" ) ).show();
            return promptForCredentials( uiContext, title, text, cacheContent, onCancel );
        }

        // Both values are written only after both checks pass, so a cancelled or aborted prompt
        // leaves the cache as it was.
        cacheContent.password = Password.of( instance.passwordField.getPassword() );
        cacheContent.userName = instance.userNameField.getStringValue();
        return true;
    }

    static final class CredentialCacheContent implements CacheContent {

        @NotNull
        private String userName;
        @Nullable
        private Password password;

        public CredentialCacheContent()
        {
            // The default user name comes from the current session via the access bridge.
            this.userName = SarahAccessBridge.getInstance().getUserName();
        }

        @Override
        public int size()
        {
            // Counts one entry only while a password is held, so a cached user name alone counts
            // as empty.
            return password == null ? 0 : 1;
        }

        @Override
        public void clear()
        {
            // Drops only the password. The user name survives to pre-fill the next prompt.
            password = null;
        }
    }
}
