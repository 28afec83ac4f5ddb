/*
 * Keeps the list of speech bubble windows and answers questions about it: which bubble is active,
 * which matches a tag, which visible one MapSorter puts first by priority, and where a new bubble
 * square can go without overlapping others or excluded rects. Placement checks the requested spot
 * first. It then tries squares next to existing bubbles, newest first, or next to the excluded
 * rects when there are no bubbles. Most lookups swallow exceptions and return null.
 */
package com.lanvino.Controllers.Services.FloatingServices.BubbleService.chat.bubble;

import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;

import com.google.common.collect.Lists;
import com.lanvino.Utils.ImAppHelper;
import com.lanvino.Utils.MapSorter;
import com.lanvino.Utils.RoomUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BubbleLayoutManager {

    /**
     * Order matters: findActive returns the earliest match, and findFreePosition walks the list
     * newest-first.
     */
    private List<SpeechBubbleWindow> bubbles = new ArrayList<>();


    /**
     * There is no duplicate check, so a window added twice is stored twice.
     */
    public void add(SpeechBubbleWindow bubble) {
        bubbles.add(bubble);
    }

    /**
     * List.remove drops only the first occurrence, and a bubble that isn't in the list leaves it
     * unchanged.
     */
    public void remove(SpeechBubbleWindow bubble) {
        try {
            bubbles.remove(bubble);
        } catch (Exception ignored) {

        }
    }

    public void clear() {
        try {
            bubbles.clear();
        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the live list, not a copy, so a caller's changes affect every later query.
     */
    public List<SpeechBubbleWindow> getBubbles() {
        return bubbles;
    }

    /**
     * Returns the first bubble in insertion order that is active or selected, or null.
     */
    public SpeechBubbleWindow findActive() {
        for (SpeechBubbleWindow bubble : bubbles) {
            if (bubble.isActive() || bubble.isSelected()) {
                return bubble;
            }
        }
        return null;
    }

    /**
     * Only BotChatBubble entries are compared, using the display name RoomUtils derives from their
     * id; a null tag throws inside the loop and ends in null.
     */
    public SpeechBubbleWindow findByTag(String tag) {
        try {
            for (SpeechBubbleWindow bubble : bubbles) {
                if (bubble instanceof BotChatBubble && tag.equals(RoomUtils.getRoomDisplayName(bubble.getId()))) {
                    return bubble;
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Matches only ConversationBubble entries whose source equals type and whose id equals tag.
     */
    public SpeechBubbleWindow findByTypeAndTag(ImAppHelper.ImApp type, String tag) {
        try {
            for (SpeechBubbleWindow bubble : bubbles) {
                if (bubble instanceof ConversationBubble && type.equals(bubble.getSource()) && tag.equals(bubble.getId())) {
                    return bubble;
                }
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Only bubbles whose view isn't GONE and that aren't hidden take part; with none, wms[0]
     * throws and null is returned.
     */
    public SpeechBubbleWindow findTopPriority() {
        try {
            Map<SpeechBubbleWindow, Integer> pri = new HashMap<>();
            for (SpeechBubbleWindow wm : bubbles) {
                if (wm.getView().getVisibility() != View.GONE && !wm.isHidden()) {
                    pri.put(wm, wm.getPriority());
                }
            }
            LinkedHashMap<SpeechBubbleWindow, Integer> sortedMap = (LinkedHashMap<SpeechBubbleWindow, Integer>) MapSorter.sortByValue(pri);
            SpeechBubbleWindow[] wms = new SpeechBubbleWindow[sortedMap.size()];
            sortedMap.keySet().toArray(wms);
            return wms[0];
        } catch (Exception ignored) {

        }
        return null;
    }

    public WindowManager.LayoutParams findFreePosition(WindowManager.LayoutParams params, int screenWidth, int screenHeight, RectF... exclude) {
        // Working on a copy leaves the caller's params untouched even when the requested spot is
        // free.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(params);
        float left = lp.x;
        float top = lp.y;
        float right = lp.x + SpeechBubbleWindow.displayWidth;
        float bottom = lp.y + SpeechBubbleWindow.displayWidth;

        // The candidate is one displayWidth square at the requested x/y.
        if (!isFreeArea(new RectF(left, top, right, bottom), screenWidth, screenHeight, exclude)) {
            // When bubbles exist, the excluded rects only act as obstacles, and candidate slots
            // come from the neighbours of existing bubbles.
            if (!bubbles.isEmpty()) {
                // Because add appends, the reversed view visits the most recently added bubble
                // first.
                List<SpeechBubbleWindow> reverse = Lists.reverse(bubbles);
                for (SpeechBubbleWindow bw : reverse) {
                    RectF rectF = findFreePositionFor(bw, screenWidth, screenHeight, exclude);
                    if (rectF != null) {
                        lp = new WindowManager.LayoutParams();
                        lp.copyFrom(params);
                        lp.x = (int) rectF.left;
                        lp.y = (int) rectF.top;
                        break;
                    }
                }
            } else if (exclude != null) {
                for (RectF rf : exclude) {
                    RectF rectF = findFreeSlot(rf, screenWidth, screenHeight, exclude);
                    if (rectF != null) {
                        lp = new WindowManager.LayoutParams();
                        lp.copyFrom(params);
                        lp.x = (int) rectF.left;
                        lp.y = (int) rectF.top;
                        break;
                    }
                }
            }
        }
        // If no slot was found, the copy still holds the requested x/y even though that spot
        // wasn't free.
        return lp;
    }

    private RectF findFreePositionFor(SpeechBubbleWindow bw, int screenWidth, int screenHeight, RectF... exclude) {
        return findFreeSlot(bw.getBounds(), screenWidth, screenHeight, exclude);
    }

    // Tries the vertical neighbours first, starting with the one facing the screen centre, then the horizontal ones.
    private RectF findFreeSlot(RectF rectF, int screenWidth, int screenHeight, RectF... exclude) {
        // Each neighbour is the input shifted by displayWidth along one axis, keeping its size.
        RectF leftRect = new RectF(rectF.left - SpeechBubbleWindow.displayWidth, rectF.top, rectF.right - SpeechBubbleWindow.displayWidth, rectF.bottom);
        RectF rightRect = new RectF(rectF.left + SpeechBubbleWindow.displayWidth, rectF.top, rectF.right + SpeechBubbleWindow.displayWidth, rectF.bottom);
        RectF topRect = new RectF(rectF.left, rectF.top - SpeechBubbleWindow.displayWidth, rectF.right, rectF.bottom - SpeechBubbleWindow.displayWidth);
        RectF bottomRect = new RectF(rectF.left, rectF.top + SpeechBubbleWindow.displayWidth, rectF.right, rectF.bottom + SpeechBubbleWindow.displayWidth);

        // True when the rect's centre is in the lower half, so the upward neighbour, toward the
        // centre, goes first; for example, screenHeight 2000, top 1500 and displayWidth 200 give
        // 1600 > 1000.
        boolean top = rectF.top + BaseBubbleView.displayWidth / 2 > screenHeight / 2;
        // Likewise, a centre past the horizontal middle makes the left neighbour go first.
        boolean right = rectF.left + BaseBubbleView.displayWidth / 2 > screenWidth / 2;

        RectF result = null;

        RectF t = top ? topRect : bottomRect;

        if (isFreeArea(t, screenWidth, screenHeight, exclude)) {
            result = t;
        } else {
            t = top ? bottomRect : topRect;
            if (isFreeArea(t, screenWidth, screenHeight, exclude)) {
                result = t;
            } else {
                t = right ? leftRect : rightRect;
                if (isFreeArea(t, screenWidth, screenHeight, exclude)) {
                    result = t;
                } else {
                    t = right ? rightRect : leftRect;
                    if (isFreeArea(t, screenWidth, screenHeight, exclude)) {
                        result = t;
                    }
                }
            }
        }
        // null when all four neighbours are blocked.
        return result;
    }

    /**
     * A rect may overhang each screen edge by up to displayHeight and still count as free.
     */
    private boolean isFreeArea(RectF rectF, int screenWidth, int screenHeight, RectF... exclude) {
        // For example, with screenWidth 1080 and displayHeight 100, right may reach 1180 and still
        // pass.
        if (rectF.left < 0 - SpeechBubbleWindow.displayHeight ||
                rectF.right > screenWidth + SpeechBubbleWindow.displayHeight ||
                rectF.top < -SpeechBubbleWindow.displayHeight ||
                rectF.bottom > screenHeight + SpeechBubbleWindow.displayHeight) {
            return false;
        }
        // Every managed bubble blocks the rect, including one being repositioned if it is still in
        // the list. RectF.intersects needs an overlap of positive area, so squares that only share
        // an edge still count as free.
        for (SpeechBubbleWindow bw : bubbles) {
            if (RectF.intersects(bw.getOccupiedBounds(), rectF)) {
                return false;
            }
        }
        if (exclude != null) {
            for (RectF er : exclude) {
                if (RectF.intersects(er, rectF)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stops at the first unread bubble; an empty list gives false.
     */
    public boolean hasUnreadBubble() {
        for (SpeechBubbleWindow bw : bubbles) {
            if (bw.isUnread()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops at the first expanded bubble; an empty list gives false.
     */
    public boolean hasExpandedBubble() {
        for (SpeechBubbleWindow bw : bubbles) {
            if (bw.isExpanded()) {
                return true;
            }
        }
        return false;
    }
}
