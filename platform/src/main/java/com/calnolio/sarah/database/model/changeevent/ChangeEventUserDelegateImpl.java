package com.calnolio.sarah.database.model.changeevent;

import com.calnolio.changeevent.database.model.ChangeEventUserDelegate;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.Optional;

/**
 * Names the users of change events from the user model of the current model.
 */
public class ChangeEventUserDelegateImpl implements ChangeEventUserDelegate {

	/** The user of the current session; 0 where the access runs without a user (the system). */
	@Override
	public long getCurrentUserOID() {
		User user = UserModel.currentUser();
		return user == null ? 0 : user.getObjectID();
	}

	/** The user's name; a user no longer in the model is named by its object id. */
	@Override
	public String getNameForUserOID(long userOID) {
		if (userOID == 0) {
			return "System";
		}
		Optional<Identifiable> user = IdentifiableManager.current().getIdentifiableOptional(userOID);
		return user.map(Identifiable::getNameAsString).orElse("#" + userOID);
	}
}
