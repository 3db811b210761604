// Stand-in for layoutlib's rendering API: a render's outcome and a view's info.
package com.android.ide.common.rendering.api

class Result(val isSuccess: Boolean, val errorMessage: String? = null, val exception: Throwable? = null)

class ViewInfo(val className: String)
