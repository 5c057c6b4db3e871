/*
 * Holds fixed public constants: three integers and one boolean flag.
 */
package ji.res;

public class jiv2 {

	public static final int v1 = 4;

	public static final int v2 = 0;

	public static final int v3 = 65;

	public static final boolean e = true;

}
