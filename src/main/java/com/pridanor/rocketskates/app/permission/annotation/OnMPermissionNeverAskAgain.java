/*
 * Marks a method with an int value; runtime retention lets reflection find the method and read
 * that value when prompting is turned off.
 */
package com.pridanor.rocketskates.app.permission.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface OnMPermissionNeverAskAgain {
    // 这个权限是询问后再也不提示的处理
    int value();
}
