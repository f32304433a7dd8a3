package com.dralatec.traceback;

/** The kinds of ads, advertiser ids and creatives that the SDK reports. */
public final class Advertising {
    private Advertising() {
    }

    /**
     * The type of an ad, carried in ad events as its int value. BANNER, NATIVE, NATIVE_HTML and EXTERNAL are shown
     * inline; INTERSTITIAL is the full-screen type.
     */
    public enum AdType {
        INTERSTITIAL(0),
        BANNER(1),
        NATIVE(2),
        NATIVE_HTML(3),
        EXTERNAL(4);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The type with the given value, or null when there is none. */
        public static AdType fromInt(int value) {
            for (AdType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /** What an advertiser id in an ad event is: an app's package name, an Amazon id or a domain. */
    public enum AdvertiserIdType {
        PACKAGE_NAME(0),
        AMAZON_ID(1),
        DOMAIN(2);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The kind of an ad's creative, as reported in its creative info. */
    public enum CreativeType {
        IMAGE(0),
        VIDEO(1);

        private final int value;

        CreativeType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
