// Stand-in for the acp-jvm model API newer than 0.13.1 that the plug-in calls: auth, plan and elicitation capabilities, URL elicitation, logout.
package com.agentclientprotocol.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

@Serializable class AuthCapabilities

@Serializable class PlanCapabilities(val meta: JsonElement? = null)

@Serializable class ElicitationFormCapabilities

@Serializable class ElicitationUrlCapabilities

@Serializable class ElicitationCapabilities(val form: ElicitationFormCapabilities? = null, val url: ElicitationUrlCapabilities? = null)

/** 0.13.1's capabilities carry fs and terminal; the newer ones are sent in `_meta`. */
fun ClientCapabilities(
  fs: FileSystemCapability,
  terminal: Boolean,
  plan: PlanCapabilities?,
  auth: AuthCapabilities?,
  elicitation: ElicitationCapabilities?,
): ClientCapabilities =
  ClientCapabilities(
    fs,
    terminal,
    buildJsonObject {
      plan?.let { put("plan", it.meta ?: buildJsonObject {}) }
      if (auth != null) put("auth", buildJsonObject {})
      if (elicitation != null) put("elicitation", buildJsonObject { put("form", elicitation.form != null); put("url", elicitation.url != null) })
    },
  )

@Serializable
sealed class ElicitationMode {
  @Serializable @SerialName("url") class Url(val url: String) : ElicitationMode()

  @Serializable @SerialName("form") class Form(val requestedSchema: ElicitationSchema) : ElicitationMode()
}

/** The JSON schema of an elicitation form: its fields are the object's properties. */
@Serializable
class ElicitationSchema(val title: String? = null, val properties: JsonObject = JsonObject(emptyMap()), val required: List<String> = emptyList())

/** A form elicitation names the [sessionId] it belongs to, so the client asks the user in that session. */
@Serializable
class CreateElicitationRequest(val mode: ElicitationMode, override val _meta: JsonElement? = null, val message: String = "", val sessionId: SessionId? = null) :
  AcpRequest

@Serializable
sealed class ElicitationAction {
  @Serializable @SerialName("accept") class Accept(val content: JsonElement? = null) : ElicitationAction()
  @Serializable @SerialName("cancel") object Cancel : ElicitationAction()
}

@Serializable
class CreateElicitationResponse(val action: ElicitationAction, override val _meta: JsonElement? = null) : AcpResponse

@Serializable class LogoutRequest(override val _meta: JsonElement? = null) : AcpRequest

@Serializable class LogoutResponse(override val _meta: JsonElement? = null) : AcpResponse

object ElicitationCreate :
  AcpMethod.AcpRequestResponseMethod<CreateElicitationRequest, CreateElicitationResponse>(
    "elicitation/create", CreateElicitationRequest.serializer(), CreateElicitationResponse.serializer())

object Logout : AcpMethod.AcpRequestResponseMethod<LogoutRequest, LogoutResponse>("logout", LogoutRequest.serializer(), LogoutResponse.serializer())
