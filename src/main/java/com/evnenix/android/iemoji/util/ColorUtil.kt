package com.evnenix.android.iemoji.util

object ColorUtil {

    /**
     * Writes AABBGGRR with inverted alpha, the form hexToColor reads back. Example: opaque red
     * 0xFFFF0000 gives "000000FF".
     */
    fun colorToHex(color: Int): String {
        // ARGB color to hex with inverted alpha and reversed color byte order
        val a = (color shr 24) and 0x000000FF
        val b = color and 0x000000FF
        val g = (color shr 8) and 0x000000FF
        val r = (color shr 16) and 0x000000FF
        return toPaddedHex(255 - a) + toPaddedHex(b) + toPaddedHex(g) + toPaddedHex(r)
    }

    private fun toPaddedHex(c: Int): String {
        val hex = Integer.toHexString(c).toUpperCase()
        // Each field is 0..255, so padding one digit always gives two characters.
        return if (hex.length == 1) "0" + hex else hex
    }

    /**
     * Convert hex string to Android color.
     *
     * Expected color format: AABBGGRR, where AA is the inverted alpha.
     *
     * @param color expected format: AABBGGRR
     * @return ARGB color
     */
    fun hexToColor(color: String): Int {
        // Needs at least 8 hex characters. Shorter input throws StringIndexOutOfBoundsException,
        // and non-hex input throws NumberFormatException.
        val a = (255 - Integer.parseInt(color.substring(0, 2), 16))
        val b = Integer.parseInt(color.substring(2, 4), 16)
        val g = Integer.parseInt(color.substring(4, 6), 16)
        val r = Integer.parseInt(color.substring(6, 8), 16)
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

}
