/*
 * Holds one integer resource identifier constant for the app name string.
 */
package loner.library.blur;

public final class R$string {
    public static final int app_name = 2131492891;
}
