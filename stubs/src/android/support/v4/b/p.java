// Stand-in for the support library's obfuscated Fragment base (android.support.v4.b.p)
package android.support.v4.b;

public class p {
}
