/* Stand-in for the native zip library that tasks/UnzipTask loads with System.loadLibrary("chilkat").
 * The zip work itself is done in Java by kits.TwixlZip; this empty library only lets the load succeed. */
int chilkat_stand_in(void) { return 0; }
