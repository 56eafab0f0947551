// Stand-in for emojicon's obfuscated Emojicon, second name (io.github.rockerhieu.emojicon.a.a_2)
package io.github.rockerhieu.emojicon.a;

public class a_2 extends a {

    public a_2(String emoji) {
        super(emoji);
    }
}
