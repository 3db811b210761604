// Stand-in for the Android SDK's device definition: a name and a screen size in dp.
package com.android.sdklib.devices

data class Device(val name: String, val width: Int, val height: Int, val isScreenRound: Boolean = false)
