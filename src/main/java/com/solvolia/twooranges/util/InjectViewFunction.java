/*
 * Marks a view field with its layout id. RUNTIME retention lets MethodUtil.autoInjectAllField read
 * the annotation by reflection and fill the field.
 */
package com.solvolia.twooranges.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记Activity中的控件字段，MethodUtil.autoInjectAllField按idValue查找并赋值
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectViewFunction {
	int idValue();
}
