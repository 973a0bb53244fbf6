// Stand-in for ExoPlayer's OkHttp extension, which is not served on Maven Central. Its factory
// hands on to ExoPlayer's own DefaultHttpDataSource with the user agent it is given; the OkHttp
// client is taken and not used.
package com.google.android.exoplayer2.ext.okhttp;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import okhttp3.OkHttpClient;

public final class OkHttpDataSource {
    private OkHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public final OkHttpClient client;
        public String userAgent;

        public Factory(OkHttpClient client) {
            this.client = client;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        @Override
        public DataSource createDataSource() {
            return new DefaultHttpDataSource.Factory().setUserAgent(userAgent).createDataSource();
        }
    }
}
