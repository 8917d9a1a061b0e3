/* Stand-in for the view-injection library's click annotation: marks a method m(View) that ViewUtils.inject sets as the click handler of each view id given. */
package com.zcore.zutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnClick {
	int[] value();
}
