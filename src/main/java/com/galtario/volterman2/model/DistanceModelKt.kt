/*
 * Maps each distance unit id to one shared unit instance.
 */
@file:JvmName("DistanceModelKt")

package com.galtario.volterman2.model

val Distances: HashMap<Int, DistanceModel> = hashMapOf(
    0 to DistanceFeet(),
    1 to DistanceMeter(),
    2 to DistanceInch()
)
