package unnamed

import com.obrinix.model.Role
import kotlinx.serialization.Serializable

/**
 * A row of the profiles table; property names are its columns.
 */
@Serializable
data class Profile(
    val user_id: String,
    val name: String,
    val avatar_url: String? = null,
    val role: Role = Role.STUDENT,
    val created_at: String? = null
)
