package com.calnolio.sarah.client.actor;

public class ClientStageApplicationComponent {
}
