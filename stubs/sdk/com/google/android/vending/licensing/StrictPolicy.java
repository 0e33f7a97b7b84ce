// Stand-in for the License Verification Library's StrictPolicy; the stand-in checker never consults it.
package com.google.android.vending.licensing;

public class StrictPolicy implements Policy {
}
