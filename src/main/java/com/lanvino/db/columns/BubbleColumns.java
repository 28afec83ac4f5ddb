/*
 * Declares the bubble table projections and two int-coded enums stored in its bubble_status and
 * bubble_type columns. Each enum lookup falls back to a default constant rather than failing on an
 * unknown value.
 */
package com.lanvino.db.columns;

import android.text.TextUtils;

public interface BubbleColumns {
    enum BubbleStatus {
        NORMAL(0),
        BLOCK(1);

        int value;

        BubbleStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans the constants for a matching value. No match returns NORMAL, so 1 gives BLOCK and
         * 5 gives NORMAL.
         */
        public static BubbleStatus fromValue(int value) {
            try {
                for (BubbleStatus type : values()) {
                    if (type.getValue() == value) return type;
                }
            } catch (Exception e) {
                // do nothing
            }
            return NORMAL;
        }

        /**
         * Matches the exact constant name through valueOf. Null or empty gives NORMAL, and an
         * unknown name such as "block" throws inside valueOf, is caught and also gives NORMAL.
         */
        public static BubbleStatus fromName(String name) {
            try {
                return TextUtils.isEmpty(name) ? NORMAL : BubbleStatus.valueOf(name);
            } catch (Exception e) {
                return NORMAL;
            }
        }
    }

    enum BubbleType {
        NOT_SET(0),
        ONETALK_GROUP(1),
        ONETALK_USER(2),
        CROSS_APP_GROUP(3),
        CROSS_APP_USER(4);

        int value;

        BubbleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Unmatched values such as 9 map to NOT_SET, a type that BubbleDao's list readers skip.
         */
        public static BubbleType fromValue(int value) {
            try {
                for (BubbleType type : values()) {
                    if (type.getValue() == value) return type;
                }
            } catch (Exception e) {
                // do nothing
            }
            return NOT_SET;
        }
    }

    String[] columns = {
            "_id",
            "bubble_id",
            "bubble_name",
            "bubble_photo",
            "bubble_status",
            "bubble_type",
            "app_package"
    };

    /**
     * Same as columns plus bubble_line_id, which BubbleDao reads as the id when it copies
     * bubbles_line rows into bubbles.
     */
    String[] lineColumns = {
            "_id",
            "bubble_id",
            "bubble_name",
            "bubble_line_id",
            "bubble_photo",
            "bubble_status",
            "bubble_type",
            "app_package"
    };
}
