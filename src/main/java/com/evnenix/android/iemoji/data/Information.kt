/*
 * Holds two nullable, mutable text fields, who_we_are and contact_us.
 */
package com.evnenix.android.iemoji.data

data class Information(
    var who_we_are: String?,
    var contact_us: String?
)
