package com.calnolio.sarah.client.sections.folder;

public class FolderDPSection {
}
