/*
 * Declares an empty class with no members, state or behavior.
 */
package com.evrabex.app.ui.khata

class KhataViewModelExternalSyntheticBackportWithForwarding0
