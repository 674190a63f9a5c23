/*
 * Feet unit with id 0 and its long and short name strings.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class DistanceFeet : DistanceModel(0, R.string.distance_feet, R.string.distance_short_feet)
