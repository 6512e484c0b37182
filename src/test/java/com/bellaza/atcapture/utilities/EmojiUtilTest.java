/*
 * Loads the emoji pane data as categories of subcategories of emoji lists. Every level must be
 * non-empty and every emoji must have a name, the emoji itself and an .svg file name.
 */
package com.bellaza.atcapture.utilities;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EmojiUtilTest {

    @Test
    void emojiPaneDataLoadsWithEveryField() {
        Map<String, Map<String, List<Emoji>>> emojis = EmojiUtil.GetEmojis();
        assertNotNull(emojis);
        assertFalse(emojis.isEmpty());
        for (var category : emojis.entrySet()) {
            assertFalse(category.getValue().isEmpty(), category.getKey());
            for (var sub : category.getValue().entrySet()) {
                // A full row of the pane's ten-column grid.
                assertFalse(sub.getValue().size() < 10, sub.getKey());
                // A blank name, a blank emoji or a file name not ending in .svg fails, with the
                // entry named in the message.
                for (Emoji e : sub.getValue()) {
                    assertFalse(e.getName() == null || e.getName().isBlank(), sub.getKey());
                    assertFalse(e.getEmoji() == null || e.getEmoji().isBlank(), e.getName());
                    assertFalse(e.getFilename() == null || !e.getFilename().endsWith(".svg"), e.getName());
                }
            }
        }
    }

}
