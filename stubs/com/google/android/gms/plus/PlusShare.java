// Stands in for com.google.android.gms.plus.PlusShare of Google Play services' plus library
// (play-services-plus), which no registry serves. Only the share builder ShareDialog uses is here:
// it builds a plain ACTION_SEND intent carrying the text and the link.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class PlusShare {

    public static class Builder {
        private final Intent mIntent;
        private CharSequence mText;
        private Uri mContentUrl;

        public Builder(Activity launchingActivity) {
            mIntent = new Intent(Intent.ACTION_SEND);
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mText = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mContentUrl = uri;
            return this;
        }

        /**
         * The text, then the link on its own paragraph, as EXTRA_TEXT.
         */
        public Intent getIntent() {
            StringBuilder text = new StringBuilder();
            if (mText != null) {
                text.append(mText);
            }
            if (mContentUrl != null) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(mContentUrl.toString());
            }
            mIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
            return mIntent;
        }
    }
}
