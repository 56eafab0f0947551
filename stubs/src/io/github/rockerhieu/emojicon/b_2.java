// Stand-in for emojicon's obfuscated EmojiconGridFragment, second name (io.github.rockerhieu.emojicon.b_2)
package io.github.rockerhieu.emojicon;

public class b_2 {

    /** OnEmojiconClickedListener */
    public interface a_2 {
        /** onEmojiconClicked */
        void a(io.github.rockerhieu.emojicon.a.a_2 emojicon);
    }
}
