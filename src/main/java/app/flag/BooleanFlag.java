package app.flag;

/**
 * Mutable holder for one boolean. The field is package-private, so only code in app.flag reads or
 * writes it.
 */
public class BooleanFlag {
	boolean enabled;

	public BooleanFlag(boolean enabled) {
		this.enabled = enabled;
	}
}
