/*
 * Holds the destination name that deep links are matched against.
 */
package com.obrinix.util

object deepLinkDestinations {
    val reset = "reset"
}
