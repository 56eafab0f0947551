// Stand-in for emojicon's obfuscated EmojiconGridFragment (io.github.rockerhieu.emojicon.b): holds OnEmojiconClickedListener
package io.github.rockerhieu.emojicon;

public class b {

    /** OnEmojiconClickedListener */
    public interface a {
        /** onEmojiconClicked */
        void a(io.github.rockerhieu.emojicon.a.a emojicon);
    }
}
