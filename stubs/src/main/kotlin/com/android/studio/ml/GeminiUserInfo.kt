// Stand-in for the account service's kind of Gemini user.
package com.android.studio.ml

sealed interface GeminiUserInfo {
  data object Individual : GeminiUserInfo

  data object Business : GeminiUserInfo
}
