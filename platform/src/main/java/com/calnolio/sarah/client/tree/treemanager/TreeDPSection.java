package com.calnolio.sarah.client.tree.treemanager;

public class TreeDPSection {
}
