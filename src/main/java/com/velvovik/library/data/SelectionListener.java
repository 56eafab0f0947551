/*
 * Routes each raw adapter event to several handler names through default methods, so a screen
 * overrides only the names it uses and the rest stay empty.
 */
package com.velvovik.library.data;

/**
 * Events of a member selection list. Adapters call onCheckItem/onItemSelected and
 * onClickItem/onItemClick; each event is handed on to the names the screens implement
 * (onMemberChecked, onItemCheck, onItemChecked; onMemberClick, onEnterClick).
 */
public interface SelectionListener {

    /**
     * One checkbox change runs onMemberChecked, onItemCheck and onItemChecked in that order;
     * overriding onItemSelected or onCheckItem cuts that chain.
     */
    default void onCheckItem(boolean checked, int position) {
        onItemSelected(checked, position);
    }

    default void onItemSelected(boolean checked, int position) {
        onMemberChecked(checked, position);
        onItemCheck(checked, position);
        onItemChecked(checked, position);
    }

    default void onClickItem(int position) {
        onItemClick(position);
    }

    /**
     * A click reaches onMemberClick, then onEnterClick, so a screen implementing both handles each
     * click in both.
     */
    default void onItemClick(int position) {
        onMemberClick(position);
        onEnterClick(position);
    }

    default void onMemberChecked(boolean checked, int position) {
    }

    default void onItemCheck(boolean checked, int position) {
    }

    default void onItemChecked(boolean checked, int position) {
    }

    default void onMemberClick(int position) {
    }

    default void onEnterClick(int position) {
    }

    /**
     * The default methods above never call this one or the two below, so callers must invoke them
     * directly.
     */
    default void onMemberRemoved(SelectableItem item) {
    }

    default void onSelected(BaseData data) {
    }

    default void onDataSizeChanged(int size) {
    }
}
