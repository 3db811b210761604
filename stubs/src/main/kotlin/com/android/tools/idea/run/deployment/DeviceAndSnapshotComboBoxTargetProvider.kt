// Stand-in for Android Studio's device chooser: the selected devices are those the setting `android.devices` names.
package com.android.tools.idea.run.deployment

import com.android.tools.idea.run.editor.AndroidDevice
import com.android.tools.idea.run.editor.DeployTarget
import com.intellij.openapi.project.Project

/** `-Dandroid.devices=emulator-5554=Pixel 8,R58M=Galaxy S21` (serial=name, comma-separated); none when unset. */
class DeviceAndSnapshotComboBoxTargetProvider {
  fun getDeployTarget(project: Project): DeployTarget? {
    val devices =
      System.getProperty("android.devices").orEmpty().split(',').filter { it.isNotBlank() }.map {
        AndroidDevice(name = it.substringAfter('=').trim(), serial = it.substringBefore('=').trim())
      }
    return if (devices.isEmpty()) null else object : DeployTarget {
      override fun getAndroidDevices(project: Project) = devices
    }
  }

  companion object {
    private val instance = DeviceAndSnapshotComboBoxTargetProvider()

    fun getInstance(): DeviceAndSnapshotComboBoxTargetProvider = instance
  }
}
