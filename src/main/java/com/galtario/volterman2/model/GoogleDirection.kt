/*
 * Top level of a parsed directions reply, holding a status string and routes.
 */
package com.galtario.volterman2.model

class GoogleDirection(val status: String,val routes: List<GoogleRoute>) {
}
