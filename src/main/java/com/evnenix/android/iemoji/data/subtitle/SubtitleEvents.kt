/*
 * Builds the [Events] section of an ASS script, either with each event's literal text or as a
 * template whose text fields are numbered placeholders.
 */
package com.evnenix.android.iemoji.data.subtitle

import java.io.Serializable

data class SubtitleEvents(val events: MutableList<Event> = mutableListOf()) : Serializable {

  override fun toString(): String {
    return StringBuilder("[Events]\nFormat: Layer, Start, End, Style, Text\n").run {
      events.map { event ->
        this.append(event)
      }
      toString()
    }
  }

  fun toTemplateString(): String {
    return StringBuilder("[Events]\nFormat: Layer, Start, End, Style, Text\n").run {
      for (index in 0 until events.size) {
        this.append(events[index].toTemplateString(index))
      }
      this.toString()
    }
  }

  data class Event(
      var layer: Int = 0,
      var start: String,
      var end: String,
      var style: SubtitleStyles.Style,
      var text: String
  ) : Serializable {
    override fun toString() = "Dialogue: $layer,$start,$end,${style.name},$text\n"

    /**
     * The text becomes placeholder {index+3}, so the first event gets {3}; slots 0 to 2 are taken
     * by the style template's font size, outline and shadow.
     */
    fun toTemplateString(index: Int) = "Dialogue: $layer,$start,$end,${style.name},{${index + 3}}\n"
  }

}
