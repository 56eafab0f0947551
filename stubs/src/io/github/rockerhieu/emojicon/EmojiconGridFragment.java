// Stand-in for emojicon's EmojiconGridFragment (io.github.rockerhieu.emojicon.EmojiconGridFragment): holds OnEmojiconClickedListener
package io.github.rockerhieu.emojicon;

/**
 * Only a holder for the listener interface here, not a Fragment as in the emojicon library.
 */
public class EmojiconGridFragment {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(io.github.rockerhieu.emojicon.emoji.Emojicon emojicon);
    }
}
