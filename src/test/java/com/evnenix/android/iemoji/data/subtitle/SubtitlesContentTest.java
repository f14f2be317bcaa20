/*
 * Builds a SubtitlesContent with one style and two timed lines and turns it into a template
 * string. buildWithAssString parses that string back into a SubtitlesContent2. The test then fills
 * in the values the template leaves out and expects both objects to print the same ASS text.
 */
package com.evnenix.android.iemoji.data.subtitle;

import com.evnenix.android.iemoji.core.subtitle.SubtitlesContent2;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The subtitle template round trip: a new template's ASS form, parsed back and filled as the editor fills it. */
public class SubtitlesContentTest {

    @Test
    public void templateStringParsesBackAndFillsToTheSameSubtitles() throws Exception {
        SubtitleStyles.Style style = new SubtitleStyles.Style("sorry", 30, "0000FFFF", 3, 1.12174f, 0.467391f, 8, 5, 6, 7);
        SubtitlesContent made = new SubtitlesContent(new ScriptInfo(), new SubtitleStyles(), new SubtitleEvents());
        made.setResolution(320, 240);
        made.addStyle(style);
        made.addSentence(0, "0:00:00.00", "0:00:01.00", style, "Me at 8:59");
        made.addSentence(1, "0:00:01.00", "0:00:02.50", style, "Me at 9:01");
        String template = made.generateTemplateString();

        SubtitlesContent2 parsed = SubtitlesContent.Companion.buildWithAssString(template);
        SubtitleStyles.Style filled = parsed.getStyles().get(0);
        // The parsed style reports -1 for the unset font size; the lines that follow restore it
        // and the other filled values to what made used.
        assertEquals(-1, filled.getFontSize());
        filled.setFontSize(30);
        filled.setPrimaryColour("0000FFFF");
        filled.setOutline(1.12174f);
        filled.setShadow(0.467391f);
        parsed.getDialogEvent(0).setText("Me at 8:59");
        parsed.getDialogEvent(1).setText("Me at 9:01");

        assertEquals(made.toString(), parsed.toString());
        // The template's last line keeps the layer, times and style, with the text replaced by the
        // placeholder {4}.
        assertEquals("Dialogue: 1,0:00:01.00,0:00:02.50,sorry,{4}", template.trim().substring(template.trim().lastIndexOf('\n') + 1));
    }
}
