// Stand-in for the Google Play services map renderer's BitmapDescriptorFactory, which needs Play
// services that these machines lack. Run and test class path only, under the real name: the real
// BitmapDescriptor wraps the bitmap, or the drawable resource id that the map view decodes.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import com.google.android.gms.dynamic.ObjectWrapper

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(ObjectWrapper.wrap(resourceId))

    @JvmStatic
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(ObjectWrapper.wrap(image))
}
