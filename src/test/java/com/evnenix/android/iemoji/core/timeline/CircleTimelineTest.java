/*
 * Checks CircleTimeline's two outputs built from duration pairs: ASS dialogue events, and the text
 * string joined by %. check builds a 90-second timeline whose pairs are added out of order, one of
 * them without text, and converts it with a single default style. The first test runs check under
 * a different default time zone and restores the old zone afterwards.
 */
package com.evnenix.android.iemoji.core.timeline;

import com.evnenix.android.iemoji.data.editor.DurationPair;
import com.evnenix.android.iemoji.data.subtitle.SubtitleEvents;
import com.evnenix.android.iemoji.data.subtitle.SubtitleStyles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CircleTimelineTest {

    /** Segments become ASS events in time order, h:mm:ss.cc (centiseconds) whatever the time zone. */
    @Test
    public void segmentsBecomeSubtitleEventsInCentiseconds() {
        TimeZone zone = TimeZone.getDefault();
        // A zone with a half-hour offset would shift any time formatted as a clock time in the
        // default zone, so the expected strings prove the times are formatted as durations.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            check();
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** A new template's placeholders: the texts joined by "%", a segment without text as an empty one. */
    @Test
    public void joinedTextsKeepAnUnsetTextEmpty() {
        CircleTimeline timeline = new CircleTimeline();
        timeline.attachContext(RuntimeEnvironment.getApplication());
        timeline.setTotalDuration(9000);
        // Three pairs with a null text in the middle give three fields: one, empty and three.
        timeline.addPair(new DurationPair(0, 1000, "one"));
        timeline.addPair(new DurationPair(2000, 3000, null));
        timeline.addPair(new DurationPair(4000, 5000, "three"));
        assertEquals("one%%three", timeline.joinSubtitleTexts());
    }

    private void check() {
        CircleTimeline timeline = new CircleTimeline();
        timeline.attachContext(RuntimeEnvironment.getApplication());
        timeline.setTotalDuration(90000);
        // The latest pair is added first; the events come out ordered by start.
        timeline.addPair(new DurationPair(61500, 62345, "late"));
        timeline.addPair(new DurationPair(1500, 2250, "early"));
        // 4009 ms ends at 0:00:04.00, not .01, so leftover milliseconds are dropped; 62345 ms
        // likewise gives 0:01:02.34.
        timeline.addPair(new DurationPair(3000, 4009, null));
        SubtitleStyles styles = new SubtitleStyles();
        // A single default style; its name is read back below rather than assumed.
        styles.getStyles().add(new SubtitleStyles.Style());

        List<SubtitleEvents.Event> events = timeline.toSubtitleEvents(styles).getEvents();

        assertEquals(3, events.size());
        // toString is the whole line: layer 0, start, end, style name and text, ending with a
        // newline.
        assertEquals("Dialogue: 0,0:00:01.50,0:00:02.25," + styles.getStyles().get(0).getName() + ",early\n",
                events.get(0).toString());
        assertEquals("0:00:03.00", events.get(1).getStart());
        assertEquals("0:00:04.00", events.get(1).getEnd());
        // A null text becomes an empty string.
        assertEquals("", events.get(1).getText());
        assertEquals("0:01:01.50", events.get(2).getStart());
        assertEquals("0:01:02.34", events.get(2).getEnd());
        assertEquals("late", events.get(2).getText());
    }
}
