/*
 * Stand-in for the view-injection library: inject(Activity) and inject(handler, root) fill the
 * handler's @ViewInject fields with findViewById and make each @OnClick method the click handler of
 * its views. Ids that the layout lacks are skipped.
 */
package com.zcore.zutils;

import android.app.Activity;
import android.view.View;

import com.zcore.zutils.view.annotation.ViewInject;
import com.zcore.zutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View root) {
		for (Class<?> c = handler.getClass(); c != null && !isPlatform(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject vi = field.getAnnotation(ViewInject.class);
				if (vi == null) {
					continue;
				}
				View view = root.findViewById(vi.value());
				if (view == null) {
					continue;
				}
				field.setAccessible(true);
				try {
					field.set(handler, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				OnClick oc = method.getAnnotation(OnClick.class);
				if (oc == null) {
					continue;
				}
				method.setAccessible(true);
				for (int id : oc.value()) {
					View view = root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(new MethodClick(handler, method));
					}
				}
			}
		}
	}

	private static boolean isPlatform(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.");
	}

	private static class MethodClick implements View.OnClickListener {
		private final Object handler;
		private final Method method;

		MethodClick(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				method.invoke(handler, v);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
