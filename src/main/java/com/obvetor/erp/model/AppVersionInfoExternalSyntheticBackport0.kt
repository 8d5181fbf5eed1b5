package com.obvetor.erp.model

/**
 * Declares no members or body, so it holds no state and adds no behavior.
 */
class `AppVersionInfo$$ExternalSyntheticBackport0`
