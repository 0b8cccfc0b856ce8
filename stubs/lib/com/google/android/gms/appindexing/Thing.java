/*
 * Stand-in for App Indexing's Thing (see AppIndex): a named page with a URL.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Only holds a name and URL; AppIndex never reads them.
 */
public final class Thing {
    final String name;
    final Uri url;

    private Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    public static final class Builder {
        private String name;
        private Uri url;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Thing build() {
            return new Thing(name, url);
        }
    }
}
