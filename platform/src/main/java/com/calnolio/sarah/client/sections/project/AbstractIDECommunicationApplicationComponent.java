package com.calnolio.sarah.client.sections.project;

public class AbstractIDECommunicationApplicationComponent {
}
