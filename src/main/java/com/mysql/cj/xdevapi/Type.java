/*
 * Lists nineteen column value types, from bit and integer widths through JSON and temporal kinds
 * to geometry.
 */
package com.mysql.cj.xdevapi;

public enum Type {

    BIT, TINYINT, SMALLINT, MEDIUMINT, INT, BIGINT, FLOAT, DECIMAL, DOUBLE, JSON, STRING, BYTES, TIME, DATE, DATETIME, TIMESTAMP, SET, ENUM, GEOMETRY
}
