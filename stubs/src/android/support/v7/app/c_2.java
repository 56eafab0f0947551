// Stand-in for the support library's obfuscated ActionBarActivity (android.support.v7.app.c_2)
package android.support.v7.app;

public class c_2 extends AppCompatActivity {
}
