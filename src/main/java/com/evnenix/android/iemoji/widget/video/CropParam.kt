/*
 * Holds a crop rectangle as four floats (x, y, width, height, all defaulting to 0) and passes it
 * through a Parcel, with CREATOR rebuilding it from the parcel.
 */
package com.evnenix.android.iemoji.widget.video

import android.os.Parcel
import android.os.Parcelable

class CropParam(val cropX: Float = 0F, val cropY: Float = 0F, val cropWidth: Float = 0F, val cropHeight: Float = 0F) : Parcelable {
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeFloat(cropX)
    dest.writeFloat(cropY)
    dest.writeFloat(cropWidth)
    dest.writeFloat(cropHeight)
  }

  override fun describeContents(): Int = 0

  class ParcelCreator : Parcelable.Creator<CropParam> {
    /**
     * Reads the floats in the same order writeToParcel writes them, so changing either order alone
     * would mix up the fields.
     */
    override fun createFromParcel(source: Parcel): CropParam = CropParam(source.readFloat(), source.readFloat(), source.readFloat(), source.readFloat())

    override fun newArray(size: Int): Array<CropParam?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<CropParam> = CropParam.ParcelCreator()
  }
}
