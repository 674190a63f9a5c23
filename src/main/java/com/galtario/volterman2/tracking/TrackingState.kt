/*
 * Enumerates the states tracking can be in, with no behavior attached.
 */
package com.galtario.volterman2.tracking

enum class TrackingState{
    Loading,
    NotFoundLocation,
    NotFoundLocation4Min,
    LastLocation,
    CurrentLocation
}
