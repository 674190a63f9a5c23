/*
 * Meter unit with id 1 and its long and short name strings.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class DistanceMeter : DistanceModel(1, R.string.distance_meter, R.string.distance_short_meter)
