/*
 * A question with an optional answer that defaults to null.
 */
package com.evnenix.android.iemoji.data

data class Question(
    var question: String,
    var answer: String? = null
)
