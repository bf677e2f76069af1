/*
 * Loads a note together with the module that owns it, and renames or rewrites a note through a
 * database function. getNoteDetails first reads the note's topic link, because the topic query
 * needs its topic_id. It then fetches the note row and the topic with its module at the same time.
 * A NoSuchElementException at any stage is rethrown as IllegalStateException naming the missing
 * row.
 */
package com.obrinix.repository

import com.obrinix.model.MaterialType
import com.obrinix.model.Module
import com.obrinix.model.Note
import com.obrinix.model.TopicMaterialReferenceDto
import com.obrinix.model.TopicWithModuleDto

import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Columns

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class NotesRepository(private val supabase: SupabaseClient) {

    /**
     * Pairs the note with the module reached through its topic; the topic row itself is dropped.
     */
    data class NoteDetails(
        val note: Note,
        val module: Module
    )

    suspend fun getNoteDetails(noteId: String): NoteDetails {
        // Step 1: Get foreign keys
        val linkRecord = try {
            // Finds the link row whose material_id is this note and whose type is note, selecting
            // only topic_id; decodeSingle expects exactly one such row.
            supabase.from("topic_materials")
                .select(columns = Columns.raw("topic_id")) {
                    filter {
                        eq("material_id", noteId)
                        eq("material_type", MaterialType.note)
                    }
                }.decodeSingle<TopicMaterialReferenceDto>()
        } catch (e: NoSuchElementException) {
            throw IllegalStateException(
                "Debug Error: No entry found in 'topic_materials' for note ID $noteId. The note might be orphaned.",
                e
            )
        }

        /**
         * coroutineScope returns only after both async children finish, and a failure in one
         * cancels the other and is rethrown.
         */
        return coroutineScope {
            // Step 2: Launch parallel requests
            val noteJob = async {
                try {
                    supabase.from("topic_notes")
                        .select { filter { eq("id", noteId) } }
                        .decodeSingle<Note>()
                } catch (e: NoSuchElementException) {
                    throw IllegalStateException(
                        "Debug Error: The note content for ID $noteId exists in 'topic_materials' but not in 'topic_notes'.",
                        e
                    )
                }
            }

            val parentJob = async {
                try {
                    supabase.from("topics")
                        .select(columns = Columns.raw("*, modules(*)")) {
                            filter { eq("id", linkRecord.topic_id) }
                        }.decodeSingle<TopicWithModuleDto>()
                } catch (e: NoSuchElementException) {
                    throw IllegalStateException(
                        "Debug Error: The parent topic (ID: ${linkRecord.topic_id}) or its module could not be found.",
                        e
                    )
                }
            }

            // Wait for both parallel requests
            val note = noteJob.await()
            // Awaiting the note first does not delay the topic request, since both were started
            // above.
            val topicWithModule = parentJob.await()

            NoteDetails(note, topicWithModule.module)
        }
    }

    suspend fun updateNote(noteId: String, newName: String, newContent: String) {
        // Passes the three values as named p_ parameters; the call's result is not read.
        supabase.postgrest.rpc("update_note_content", buildJsonObject {
            put("p_note_id", noteId)
            put("p_new_name", newName)
            put("p_new_content", newContent)
        })
    }
}
