// Stand-in for Android Studio's deploy target: the devices a run deploys to.
package com.android.tools.idea.run.editor

import com.intellij.openapi.project.Project

class AndroidDevice(val name: String, val serial: String)

interface DeployTarget {
  fun getAndroidDevices(project: Project): List<AndroidDevice>
}
