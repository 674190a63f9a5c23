/*
 * Serializes a command code plus optional data strings as "code:a|b", or as just "code:" when data
 * is null.
 */
package com.galtario.volterman2.bluetooth

abstract class BaseCommand(private val command: String, private val data: Array<String>? = null) {
    override fun toString(): String {
        var format = "$command:"
        data?.let {
            for (string in it) {
                format += "$string|"
            }

            // Removes the trailing '|'. For an empty array it removes the ':' instead, so "65:"
            // becomes "65".
            format = format.substring(0, format.length - 1)
        }

        return format
    }
}
