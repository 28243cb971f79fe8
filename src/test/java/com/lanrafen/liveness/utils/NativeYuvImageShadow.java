package com.lanrafen.liveness.utils;

import android.graphics.YuvImage;

import org.robolectric.annotation.Implements;

/** Lets YuvImage's native JPEG encoder run under Robolectric's native graphics. */
@Implements(value = YuvImage.class, callNativeMethodsByDefault = true)
public class NativeYuvImageShadow {
}
