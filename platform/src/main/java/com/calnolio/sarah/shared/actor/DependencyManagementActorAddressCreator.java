package com.calnolio.sarah.shared.actor;

public class DependencyManagementActorAddressCreator {
}
