/*
 * Declares a database object that hands out insert, select, update and delete statement builders,
 * a long count, and a view flag.
 */
package com.mysql.cj.xdevapi;

import java.util.Map;

public interface Table extends DatabaseObject {

    InsertStatement insert();

    InsertStatement insert(String... fields);

    InsertStatement insert(Map<String, Object> fieldsAndValues);

    SelectStatement select(String... fields);

    UpdateStatement update();

    DeleteStatement delete();

    long count();

    boolean isView();
}
