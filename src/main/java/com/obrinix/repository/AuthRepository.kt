package com.obrinix.repository

import io.github.jan.supabase.SupabaseClient

/** Access to the account of the signed-in user. */
class AuthRepository(val supabaseClient: SupabaseClient)
