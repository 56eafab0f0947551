// Stand-in for the support library's obfuscated FragmentManager base (android.support.v4.b.u)
package android.support.v4.b;

public abstract class u {
}
