// Stand-in for emojicon's Emojicon (io.github.rockerhieu.emojicon.emoji.Emojicon): one emoji character
package io.github.rockerhieu.emojicon.emoji;

import java.io.Serializable;

public class Emojicon implements Serializable {
    private final String emoji;

    public Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
