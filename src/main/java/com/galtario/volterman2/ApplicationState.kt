/*
 * Process visibility states that the application pushes to the repository's appState stream.
 */
package com.galtario.volterman2

enum class ApplicationState {Backgrounded, Foregrounded}
