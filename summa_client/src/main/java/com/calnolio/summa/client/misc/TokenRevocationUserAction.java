/*
 * A logout action that first revokes the client's login tokens on the server, then runs the
 * inherited restart. Nothing happens when the token provider holds no token or when the user
 * declines the confirmation. The restart runs only after the revoke call succeeds; a
 * ServerAccessException is shown to the user and the session stays open.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.config.SarahModelClientConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AuthenticationServlet;

import java.awt.event.ActionEvent;

import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;

public class TokenRevocationUserAction extends RestartAction {

    public TokenRevocationUserAction(UIContext context) {
        super(context);
        // Replaces the label set by RestartAction, while the inherited restart behaviour is kept
        // for confirmAndRevoke.
        this.setName(UIText.DE("Anmelde-Token widerrufen"));
    }

    @Override protected void doExecute(ActionEvent e) {
        // Without a present token this does nothing: no dialog, no server call and no restart.
        SarahModelClientConfig.getInstance().tokenProvider()
            .token()
            .ifPresent(token -> confirmAndRevoke(e, token));
    }

    private void confirmAndRevoke(ActionEvent actionEvent, String token) {
        // Answering no skips both the revoke call and the restart.
        if (LNOptionPane.showYesNoDialog(getUIContext().getXWindow(),
            UIText.DE("Anmelde-Token widerrufen"),
            UITextBlock.DE("Wollen Sie alle ausgestellten Anmelde-Tokens f\u00fcr dieses Konto widerrufen?\nSie werden auf allen Ger\u00e4ten mit externer Authentifizierung abgemeldet und m\u00fcssen sich danach erneut anmelden.\nIhre Sitzung wird beendet und Sie werden abgemeldet."))) {
            try {
                ((AuthenticationServlet) ServletAccess.get(AuthenticationServlet.class))
                    .executeRevokeToken(token);
                // Runs the inherited restart only after a successful revoke; a failed revoke jumps
                // to the catch block and skips it.
                super.doExecute(actionEvent);
            } catch (ServerAccessException sae) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), sae);
            }
        }
    }

}
