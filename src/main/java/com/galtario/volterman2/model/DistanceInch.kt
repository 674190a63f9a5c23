/*
 * Inch unit with id 2, which matches its key in Distances.
 */
package com.galtario.volterman2.model

import com.galtario.volterman2.R

class DistanceInch : DistanceModel(2, R.string.distance_inch, R.string.distance_short_inch)
