// Stand-in for Android Studio's render configuration: a theme and a device.
package com.android.tools.configurations

import com.android.sdklib.devices.Device

class Configuration(var theme: String = "Theme.Material3.Light", var device: Device? = Device("Medium Phone", 411, 891))
