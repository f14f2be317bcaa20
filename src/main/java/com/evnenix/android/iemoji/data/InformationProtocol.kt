/*
 * Bundles an Information, a version string and an optional array of Question entries, with
 * equality over all three.
 */
package com.evnenix.android.iemoji.data

import java.util.Arrays

data class InformationProtocol(
    val information: Information,
    val version: String,
    var results: Array<Question>?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InformationProtocol

        if (information != other.information) return false
        if (version != other.version) return false
        // Arrays.equals compares elements, so separate arrays with equal contents match; the
        // default data class equals would compare array references.
        if (!Arrays.equals(results, other.results)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = information.hashCode()
        result = 31 * result + version.hashCode()
        // A null results array adds 0.
        result = 31 * result + (results?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
