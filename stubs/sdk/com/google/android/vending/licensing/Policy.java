// Stand-in for the License Verification Library's Policy (the library is not in any registry).
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
}
