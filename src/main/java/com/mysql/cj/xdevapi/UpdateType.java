/*
 * Names eight kinds of update operation: a plain set, item edits, array inserts and appends, and a
 * merge patch.
 */
package com.mysql.cj.xdevapi;

public enum UpdateType {

    SET, ITEM_REMOVE, ITEM_SET, ITEM_REPLACE, ITEM_MERGE, ARRAY_INSERT, ARRAY_APPEND, MERGE_PATCH
}
