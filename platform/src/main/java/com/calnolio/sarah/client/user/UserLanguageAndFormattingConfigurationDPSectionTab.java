package com.calnolio.sarah.client.user;

public class UserLanguageAndFormattingConfigurationDPSectionTab {
}
