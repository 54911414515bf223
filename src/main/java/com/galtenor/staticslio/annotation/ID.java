/*
 * Marks a field whose value, under its @Column name, goes into the where clause AdvDaoSupport uses
 * to find, update or delete a record.
 */
package com.galtenor.staticslio.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 标识一条记录的字段，合并数据时按这些字段匹配 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ID {
    boolean isPrimaryKey() default true;
}
