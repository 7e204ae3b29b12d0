/*
 * Marks a method with an int value; runtime retention lets reflection find the method and read
 * that value when a request succeeds.
 */
package com.pridanor.rocketskates.app.permission.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface OnMPermissionGranted {
    // 这个权限是请求成功后的回调处理
    int value();
}
