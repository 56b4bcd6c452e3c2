// Stand-in for the ad SDK: data of a shown ad; the stand-in never shows one.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}
