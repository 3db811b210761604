/*
 * Decides whether the agent may read a given URL, and builds the prompt the user sees when stored
 * rules give no answer. For URL requests, match converts the stored state to its URL form and asks
 * it for a decision on the requested URL. For any other request type, match returns null.
 * UrlPermissionRequest supplies the supervision prompt text, the approval options and a rationale
 * built from the stored settings. Options that keep a choice write to the shared read-URL
 * permission's state through the checker, so later calls to match read that choice.
 */
package com.google.studiobot.agentsdk.permissions

import com.google.studiobot.agentsdk.permissions.PermissionChecker.Context
import com.google.studiobot.agentsdk.utils.navigateToPath
import com.google.studiobot.datamodel.icons.ToolIconEnum
import com.intellij.openapi.project.Project
import java.net.MalformedURLException
import java.net.URL

open class UrlPermission(
    id: String,
    displayName: String,
    hint: String = "",
    icon: ToolIconEnum = ToolIconEnum.WEB
) :
    Permission(id, displayName, hint, icon) {
    override suspend fun match(
        context: PermissionChecker.Context,
        request: PermissionRequest,
        state: PermissionState
    ): PermissionDecision? {
        // A null result means this permission gives no decision for requests that are not URL
        // reads.
        if (request !is UrlPermissionRequest) {
            return null
        }
        // The stored state is converted to its URL form so the requested URL can be checked
        // against its URL entries.
        val urlState = state.toUrlPermissionState()
        return urlState.getDecision(request.url)
    }

    fun request(url: String): UrlPermissionRequest {
        return UrlPermissionRequest(url)
    }

    override val defaultState = UrlPermissionState()

    class UrlPermissionRequest(val url: String) : AbstractPermissionRequest() {
        override val supervisionRequest: SupervisionRequest
            get() {
                return object : SupervisionRequest {
                    override suspend fun getPromptDescription(project: Project): String {
                        return """
            Operation: Read URL
            URL: $url
          """.trimIndent()
                    }
                }
            }

        override fun displayName(): String {
            return "The agent wants permission to read URL $url"
        }

        // Every URL request is tied to the shared read-URL permission, whichever UrlPermission
        // instance created it.
        override fun associatedPermissions(context: Context): List<Permission> {
            return listOf(SharedPermissions.READ_URL_PERMISSION)
        }

        override suspend fun getApprovalOptions(context: Context, brief: Boolean): ApprovalOptions {
            val readUrlPermission = SharedPermissions.READ_URL_PERMISSION
            // A string with no scheme, such as "example.com/page", throws MalformedURLException
            // and leaves this null. That removes the per-domain option below but keeps the other
            // options.
            val parsedUrl =
                try {
                    URL(url)
                } catch (e: MalformedURLException) {
                    null
                }
            val domain = parsedUrl?.host
            // A brief prompt uses the "also needs" wording here and gets an empty footer below.
            val headerText =
                if (brief)
                    "The agent also needs permission to read [$url]($url)."
                else "The agent needs your permission to read [$url]($url)."

            val body =
                buildString {
                    appendRationale(this, context)
                    appendSupervisionExplanation(this)
                }
            val footer =
                if (!brief)
                    "Allow agents and tools to read URLs?"
                else ""

            return ApprovalOptionsImpl(
                context.project,
                this,
                readUrlPermission,
                context.checker,
                ToolIconEnum.WEB,
                headerText,
                body,
                footer,
                { navigateToPath(context.project, it) },
                buildList {
                    // The one-time Allow and Do not allow options return a decision without
                    // changing stored state, so the user is asked again next time.
                    add(
                        ApprovalOptionImpl(
                            "Allow",
                            "Allow reading this URL once, but ask again next time",
                            prominent = true,
                            approve = { _ -> PermissionDecision.APPROVED }
                        )
                    )

                    add(
                        ApprovalOptionImpl(
                            "Do not allow",
                            "Don't allow this time, but ask again next time",
                            approve = { _ -> PermissionDecision.DENIED }
                        )
                    )

                    if (domain != null) {
                        add(
                            ApprovalOptionImpl(
                                "Always allow $domain",
                                "Always allow reading any URL from $domain",
                                approve = { _ ->
                                    context.checker.updateState(readUrlPermission) { state ->
                                        // A non-null domain implies the URL parsed successfully.
                                        val baseUrl = "${parsedUrl!!.protocol}://$domain"
                                        UrlPermissionState.updateIncludedUrls(
                                            state,
                                            listOf(baseUrl)
                                        )
                                    }
                                    PermissionDecision.APPROVED
                                }
                            )
                        )
                    }

                    // The Allow all URLs option and the Never allow option below both store the
                    // wildcard "*". This option adds it to the included list and returns APPROVED.
                    // The other adds it to the excluded list and returns DENIED.
                    add(
                        ApprovalOptionImpl(
                            "Allow all URLs",
                            "Always allow reading any URL",
                            approve = { _ ->
                                context.checker.updateState(readUrlPermission) { state ->
                                    UrlPermissionState.updateIncludedUrls(state, listOf("*"))
                                }
                                PermissionDecision.APPROVED
                            }
                        )
                    )

                    add(
                        ApprovalOptionImpl(
                            "Never allow",
                            "Never allow reading any URL",
                            approve = { _ ->
                                context.checker.updateState(readUrlPermission) { state ->
                                    UrlPermissionState.updateExcludedUrls(state, listOf("*"))
                                }
                                PermissionDecision.DENIED
                            }
                        )
                    )
                }
            )
        }

        // A rationale is produced only when the settings entry for the shared read-URL permission
        // is a UrlPermissionState. One of its included patterns must also satisfy urlMatches(url,
        // pattern). Otherwise this returns null. The first matching pattern, in list order, is
        // quoted in the message.
        override suspend fun createRequestRationale(context: Context): String? {
            val currentState = context.checker
                .settings[SharedPermissions.READ_URL_PERMISSION]
            if (currentState !is UrlPermissionState) return null
            val approvedUrl = currentState.included.find {
                UrlPermissionState.urlMatches(
                    url,
                    it
                )
            } ?: return null
            return "You've already approved $approvedUrl, but this URL is not covered by that approval."
        }
    }
}
