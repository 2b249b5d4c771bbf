package com.calnolio.summa.client.sections.user;

import com.calnolio.sarah.client.view.DefaultDPSectionModel;

/**
 * The model shared by the detail panel sections of a user: the user's panel data (roles, permissions, activation,
 * block), loaded from and written to the server like any node's panel data.
 */
public class UserDPSectionModel extends DefaultDPSectionModel {
}
