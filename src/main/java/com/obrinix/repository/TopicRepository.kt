/*
 * Loads a topic with its module and its materials from Supabase tables, and creates notes through
 * a database function. getTopicDetails runs the topic query and getMaterialsForTopic at the same
 * time inside one coroutine scope, so if either one fails, the other is cancelled.
 * getMaterialsForTopic reads the topic's link rows, groups their material ids by type, fetches
 * each type's table in parallel, then joins the rows back to the link rows and sorts them by
 * in_order. createNoteForTopic works on its own and returns whatever string the remote function
 * gives back.
 */
package com.obrinix.repository

import com.diamondedge.logging.logging
import com.obrinix.model.MaterialNoteDto
import com.obrinix.model.MaterialType
import com.obrinix.model.MaterialVideoDto
import com.obrinix.model.Question
import com.obrinix.model.QuestionSetDto
import com.obrinix.model.Topic
import com.obrinix.model.TopicDetails
import com.obrinix.model.TopicMaterialDto
import com.obrinix.model.TopicMaterialItem
import com.obrinix.model.TopicWithModuleDto
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class TopicRepository(
    private val supabase: SupabaseClient
) {

    private val log = logging("TopicRepository")

    suspend fun getTopicDetails(topicId: String): TopicDetails = coroutineScope {
        // Launch two coroutines in parallel
        val topicDeferred = async {
            // The raw column list embeds the related modules row into each topic row. first()
            // throws if no topic has this id, which fails the whole scope and cancels the
            // materials fetch.
            supabase.from("topics").select(Columns.raw("*, modules(*)")) {
                filter {
                    eq("id", topicId)
                }
            }.decodeList<TopicWithModuleDto>().first()
        }
        val materialsDeferred = async { getMaterialsForTopic(topicId) }
        // Both coroutines are already running, so the order of these awaits does not change how
        // long the call takes.
        val topicDto = topicDeferred.await()
        val materials = materialsDeferred.await()

        return@coroutineScope TopicDetails(
            topic = Topic(
                topicDto.id,
                topicDto.moduleId,
                topicDto.inOrder,
                topicDto.name,
                topicDto.description,
                topicDto.icon,
                topicDto.createdAt,
                topicDto.updatedAt
            ),
            module = topicDto.module,
            materials = materials
        )
    }

    /**
     * Fetches materials and returns them as a polymorphic List. The caller is responsible for processing materials
     * accordingly by checking the MaterialType
     */
    suspend fun getMaterialsForTopic(topicId: String): List<TopicMaterialItem> = coroutineScope {
        log.e { "Zero" }
        // These link rows decide which materials appear and in what order. Each one carries a
        // type, the id of a row in that type's table, and its position.
        val topicMaterialsDto = supabase.from("topic_materials")
            .select {
                filter {
                    eq("topic_id", topicId)
                }
            }
            .decodeList<TopicMaterialDto>()

        log.e { "One: $topicMaterialsDto" }

        // Returning early means none of the three type queries run for a topic with no materials.
        if (topicMaterialsDto.isEmpty()) {
            return@coroutineScope emptyList()
        }

        log.e { "Two" }

        // Grouping the dto by type
        val videoIds = topicMaterialsDto.filter { it.material_type == MaterialType.video }
            .map { it.material_id }

        val noteIds = topicMaterialsDto.filter { it.material_type == MaterialType.note }
            .map { it.material_id }

        val questionSetIds = topicMaterialsDto.filter { it.material_type == MaterialType.quiz }
            .map { it.material_id }

        log.e { "Three: notes: $noteIds" }

        // **BATCH FETCHING**: Fetch all materials of each type in parallel
        val videosDeferred = async {
                 // An empty id list is skipped here, so no query with an empty isIn filter is ever
                 // sent.
                 if (videoIds.isEmpty()) emptyList()
            else supabase.from("topic_videos").select { filter { isIn("id", videoIds) } }
                .decodeList<MaterialVideoDto>()
        }

        val notesDeferred = async {
                     if (noteIds.isEmpty()) emptyList()
            else supabase.from("topic_notes").select { filter { isIn("id", noteIds) } }
                .decodeList<MaterialNoteDto>()
        }

        // Question sets are paired with an empty question list
        val questionSetsDeferred = async {
                    // Each set is paired with an empty list, so the Quiz items built below always
                    // have no questions.
                    if (questionSetIds.isEmpty()) emptyList()
            else supabase.from("topic_questions").select { filter { isIn("id", questionSetIds) } }
                .decodeList<QuestionSetDto>()
                .map { it to emptyList<Question>() }
        }

        // Await results and create lookup maps for easy access
        val videosMap = videosDeferred.await().associateBy { it.id }
        val notesMap = notesDeferred.await().associateBy { it.id }
        // The map is keyed by the id of the question set, the first element of each pair.
        val questionSetsMap = questionSetsDeferred.await().associateBy { it.first.id }

        // **FAN-IN LOGIC**: Build the final ordered list
        val orderedMaterials = topicMaterialsDto.mapNotNull { mapping ->
            when (mapping.material_type) {
                // If two link rows point to the same video, each one becomes its own item, with
                // its own link id and order.
                MaterialType.video -> videosMap[mapping.material_id]?.let {
                    TopicMaterialItem.Video(
                        id = mapping.id,
                        order = mapping.in_order,
                        title = it.title,
                        videoUrl = it.video_url,
                        durationSeconds = it.duration_seconds
                    )
                }
                // A Notes item takes its id from the note row, while Video and Quiz items take
                // theirs from the link row.
                MaterialType.note -> notesMap[mapping.material_id]?.let {
                    TopicMaterialItem.Notes(
                        id = it.id,
                        order = mapping.in_order,
                        name = it.name,
                        content = it.content
                    )
                }
                MaterialType.quiz -> questionSetsMap[mapping.material_id]?.let { (questionSet, questions) ->
                    TopicMaterialItem.Quiz(
                        id = mapping.id,
                        order = mapping.in_order,
                        description = questionSet.description,
                        questions = questions
                    )
                }
                else -> {
                    // Any material_type other than video, note or quiz is logged and left out of
                    // the result.
                    log.w { "Unknown material type: ${mapping.material_type}" }
                    null
                }
            }
        }.sortedBy { it.order }

        return@coroutineScope orderedMaterials
    }

    suspend fun createNoteForTopic(
        topicId: String,
        name: String,
        content: String
    ): String {
        // The parameter names must match the arguments of the database function. The response body
        // is decoded straight into a String.
        return supabase.postgrest
            .rpc(
                "add_note_to_topic",
                parameters = buildJsonObject {
                    put("p_topic_id", JsonPrimitive(topicId))
                    put("p_note_name", JsonPrimitive(name))
                    put("p_note_content", JsonPrimitive(content))
                }
            )
            .decodeAs<String>()
    }


}
