package com.obvetor.erp.model

/**
 * An empty class with no members; nothing here reads or stores inventory data.
 */
class `InventoryItem$$ExternalSyntheticBackport0`
