/*
 * Holds one mod entry and converts it to and from org.json text, either singly or as a JSON array.
 * toString emits the same JSON that fromJSON reads, so a Mod can travel as a string through
 * intents and fragment arguments and be rebuilt on the other side.
 */
package org.torravik.koaldmods

import org.json.JSONArray
import org.json.JSONObject

data class Mod(
    val title: String,
    val text: String,
    val imageUrl: String,
    val downloadUrl: String,
    var isAdPlace: Boolean = false
) {
    /**
     * Writes only the four string fields and leaves isAdPlace out, so a Mod rebuilt from this JSON
     * always has it false.
     */
    fun toJSON(): JSONObject {
        return JSONObject().apply {
            put(JSON_TITLE, title)
            put(JSON_TEXT, text)
            put(JSON_IMAGE_URL, imageUrl)
            put(JSON_DOWNLOAD, downloadUrl)
        }
    }

    override fun toString(): String = toJSON().toString()

    companion object {
        private const val JSON_TITLE = "title"
        private const val JSON_TEXT = "text"
        private const val JSON_IMAGE_URL = "image"
        private const val JSON_DOWNLOAD = "download"

        fun fromJSON(jsonString: String): Mod {
            val json = JSONObject(jsonString)

            // Input without a title key, such as "{}", yields a placeholder Mod with "test" as
            // title and text and empty URLs, not an error. Once title is present, any other
            // missing key makes getString throw JSONException.
            if (!json.has(JSON_TITLE)) return Mod("test", "test", "", "")
            val title = json.getString(JSON_TITLE)
            val text = json.getString(JSON_TEXT)
            val imageUrl = json.getString(JSON_IMAGE_URL)
            val downloadUrl = json.getString(JSON_DOWNLOAD)

            return Mod(title, text, imageUrl, downloadUrl)
        }

        fun fromJSONArray(jsonString: String): List<Mod> {
            val mods = mutableListOf<Mod>()
            val json = JSONArray(jsonString)

            for (i in 0 until json.length()) {
                mods.add(fromJSON(json.get(i).toString()))
            }

            return mods.toList()
        }

        fun toJSONArray(mods: List<Mod>): String {
            val json = JSONArray()

            mods.forEach { mod ->
                json.put(mod.toJSON())
            }

            return json.toString()
        }
    }
}
