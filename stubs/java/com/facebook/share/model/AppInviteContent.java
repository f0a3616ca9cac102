/* Stand-in for the Facebook SDK: an app invite, with the app link and its preview image. */
package com.facebook.share.model;

public final class AppInviteContent {
    /**
     * Public fields in this stub; the SDK's class reads these through getApplinkUrl and
     * getPreviewImageUrl instead.
     */
    public final String applinkUrl;
    public final String previewImageUrl;

    private AppInviteContent(Builder builder) {
        applinkUrl = builder.applinkUrl;
        previewImageUrl = builder.previewImageUrl;
    }

    public static class Builder {
        private String applinkUrl;
        private String previewImageUrl;

        public Builder setApplinkUrl(String applinkUrl) {
            this.applinkUrl = applinkUrl;
            return this;
        }

        public Builder setPreviewImageUrl(String previewImageUrl) {
            this.previewImageUrl = previewImageUrl;
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(this);
        }
    }
}
