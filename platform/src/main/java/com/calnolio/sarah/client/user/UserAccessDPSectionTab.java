package com.calnolio.sarah.client.user;

public class UserAccessDPSectionTab {
}
