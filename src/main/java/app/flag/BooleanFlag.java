/*
 * Holds a single boolean, fixed at construction, in a package-visible field.
 */
package app.flag;

public class BooleanFlag {
	boolean privateKey;

	public BooleanFlag(boolean privateKey) {
		this.privateKey = privateKey;
	}
}
