package com.obrinix.util

/** The e-mail pattern the sign-in and sign-up screens check. */
val EMAIL_REGEX = Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$")
