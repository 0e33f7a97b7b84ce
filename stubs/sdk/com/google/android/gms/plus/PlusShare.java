// Stand-in for Google+'s share dialog: its builder makes the plain intent the app starts for result.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    public static class Builder {
        private final Intent mIntent = new Intent("com.google.android.gms.plus.SHARE");

        public Builder(Activity activity) {
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra("content_url", uri);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
