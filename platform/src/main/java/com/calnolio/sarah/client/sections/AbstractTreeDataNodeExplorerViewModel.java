package com.calnolio.sarah.client.sections;

public abstract class AbstractTreeDataNodeExplorerViewModel {
}
