/*
 * Declares a fluent update builder; each method returns the statement, so set, where, orderBy and
 * limit calls chain, and the Statement supertype fixes Result as its outcome.
 */
package com.mysql.cj.xdevapi;

import java.util.Map;

public interface UpdateStatement extends Statement<UpdateStatement, Result> {

    UpdateStatement set(Map<String, Object> fieldsAndValues);

    UpdateStatement set(String field, Object value);

    UpdateStatement where(String searchCondition);

    UpdateStatement orderBy(String... sortFields);

    UpdateStatement limit(long count);
}
