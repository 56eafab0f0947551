// Stand-in for emojicon's obfuscated Emojicon (io.github.rockerhieu.emojicon.a.a): one emoji character
package io.github.rockerhieu.emojicon.a;

import java.io.Serializable;

public class a implements Serializable {
    private final String emoji;

    public a(String emoji) {
        this.emoji = emoji;
    }

    public String getEmoji() {
        return emoji;
    }
}
