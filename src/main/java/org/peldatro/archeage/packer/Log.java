/*
 * Prints its arguments to standard output on one line. An Iterable argument is expanded into a
 * bracketed list, and each element is tagged with its simple class name. Nothing is printed while
 * enabled is 0.
 */
package org.peldatro.archeage.packer;

public final class Log {
	private static int enabled = 1;
	public static void print(Object... objects) {
		if (enabled == 0) return;
		for (Object obj : objects) {
			if (obj instanceof Iterable<?>) {
				System.out.print("[ ");
				for (Object o : ((Iterable<?>) obj)) {
					System.out.print((o == null) ? "null" : "["+o.getClass().getSimpleName() + "]" + o.toString() + " ");
				}
				System.out.print("]");
			} else {
				System.out.print(((obj == null) ? "null" : obj.toString() + " "));
			}
		}
		System.out.println();
	}
}
